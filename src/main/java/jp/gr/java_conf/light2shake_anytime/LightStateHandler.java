/*
 * Mirrors torch state on MainActivity from "ON" or "OFF" strings forwarded by MessageReceiver,
 * updating the light button drawing and the pushed flag together.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class LightStateHandler extends Handler  {
	final MainActivity activity;

	LightStateHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		String message = data.getString("message");
		// Any other string leaves both the drawing and the flag unchanged.
		if (message.equals("ON")) {
			activity.lightButton.setBackgroundResource(R.drawable.on);
			activity.pushed = true;
		} else if (message.equals("OFF")) {
			activity.lightButton.setBackgroundResource(R.drawable.off);
			activity.pushed = false;
		}
	}
}
