/*
 * Finishes the given preference screen whenever the view this listener is attached to is clicked.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
  final MainPreference preference;

  FinishClickListener(MainPreference preference) {
    this.preference = preference;
  }

  @Override
  public void onClick(View v) {
    preference.finish();
  }
}
