package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Play services' banner view, which no registry here serves. It shows no ad
 * and fetches nothing; a loaded request is only written to the log.
 */
public class AdView extends View {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    Log.i("AdView", "loadAd " + request);
  }
}
