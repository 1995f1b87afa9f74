/*
 * Restarts LightService's sensor listening by unregistering it and then registering it again.
 */
package jp.gr.java_conf.light2shake_anytime;

class ServiceRunnable implements Runnable {

	final LightServiceHolder holder;

	ServiceRunnable(LightServiceHolder holder) {
		this.holder = holder;
	}

	@Override
	public void run() {

		holder.service.unregisterSensor();
		holder.service.registerSensor();

	}
}
