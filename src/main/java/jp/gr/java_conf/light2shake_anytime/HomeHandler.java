/*
 * Finishes MainActivity when a message's bundle holds "home" under key "home", which is what
 * HomeReceiver sends for each broadcast.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class HomeHandler extends Handler {
  final MainActivity activity;

  HomeHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    Bundle data = msg.getData();
    String home = data.getString("home");
    if (home.equals("home")) {
      activity.finish();
    }
  }
}
