package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics tracker: each hit is written to android.util.Log
 * with the current screen name, and nothing leaves the machine.
 */
public class Tracker {

  private final String trackingId;
  private String screenName;

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public void send(Map<String, String> hit) {
    Log.i("Tracker", trackingId + " " + screenName + " " + hit);
  }
}
