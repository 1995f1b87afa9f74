package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play services' hit builders, which no registry here serves. */
public class HitBuilders {

  public static class AppViewBuilder {
    public Map<String, String> build() {
      Map<String, String> hit = new HashMap<String, String>();
      hit.put("hitType", "appview");
      return hit;
    }
  }
}
