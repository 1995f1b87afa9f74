/*
 * Posts a ServiceRunnable, built from this holder, to the main looper on every broadcast it
 * receives, whatever the action, so the runnable runs after onReceive returns and reaches
 * LightService through the service field.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * LightService's screen-off receiver: has a ServiceRunnable register the accelerometer again on
 * the main thread.
 */
class LightServiceHolder extends BroadcastReceiver {
	final LightService service;

	LightServiceHolder(LightService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new Handler(Looper.getMainLooper()).post(new ServiceRunnable(this));
	}
}
