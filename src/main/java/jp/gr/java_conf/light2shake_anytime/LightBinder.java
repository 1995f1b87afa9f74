/*
 * Carries the LightService instance so a client bound to it in the same process, such as
 * LightServiceConnection, can reach it directly.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.os.Binder;

public class LightBinder extends Binder
{
	final LightService service;

	public LightBinder(LightService service) {
		this.service = service;
	}

	LightService getService() {
		return service;
	}
}
