package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Play services' analytics, which no registry here serves. */
public class GoogleAnalytics {

  /**
   * A new object on every call, unlike the library's shared instance.
   */
  public static GoogleAnalytics getInstance(Context context) {
    return new GoogleAnalytics();
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
