/*
 * Forwards the "message" extra of each received broadcast to a static handler as a new Message
 * under the same key.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageReceiver extends BroadcastReceiver {
	/**
	 * Shared by all instances, so the last setHandler call decides who receives; while it is null,
	 * broadcasts are read but not forwarded.
	 */
	public static Handler handler;
	
	public void setHandler(Handler handler) {
		MessageReceiver.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		String message = data.getString("message");
		if (handler != null) {
			Message msg = new Message();
			Bundle msgData = new Bundle();
			msgData.putString("message", message);
			msg.setData(msgData);
			handler.sendMessage(msg);
		}
	}
}
