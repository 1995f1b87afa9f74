/*
 * Turns each received broadcast into a handler message carrying "home" under key "home".
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class HomeReceiver extends BroadcastReceiver {
	/**
	 * Static, so it is shared by every instance and the most recent setHandler call decides the
	 * target; while it is null, broadcasts are dropped.
	 */
	public static Handler handler;
	
	public void setHandler(Handler handler) {
		HomeReceiver.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (handler != null) {
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("home", "home");
			message.setData(data);
			handler.sendMessage(message);
		}
	}
}
