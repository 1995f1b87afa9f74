/*
 * Binds MainActivity to LightService: on connection it casts the binder to LightBinder and stores
 * the service in the activity's lightService field, which disconnection leaves unchanged.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LightServiceConnection implements ServiceConnection
{
  final MainActivity activity;

  LightServiceConnection(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    LightBinder lightBinder = (LightBinder)binder; 
    activity.lightService = lightBinder.getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }
}
