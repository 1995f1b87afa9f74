/*
 * Polls LightService's command field about once a second and toggles the camera torch whenever it
 * reads "touch_light". After each toggle it broadcasts "ON" or "OFF", plays the optional sound and
 * vibration, and resets the command.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.hardware.Camera;

class TouchLightThread extends Thread {

  final LightService service;

  TouchLightThread(LightService service) {
    this.service = service;
    // Setting the flag here means the loop runs from start until something clears running.
    service.running = true;
  }

  @Override
  public void run() {
    while (service.running) {
      try {
        // Because commands are polled, a request can wait up to about a second before the torch
        // changes.
        if (service.command.equals("touch_light")) {
          service.cameraParams = MainActivity.camera.getParameters();
          if (service.cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
            service.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            MainActivity.camera.setParameters(service.cameraParams);
            service.broadcastState("ON");
            if (MainActivity.soundEnabled) {
              service.soundPool.play(service.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
            if (MainActivity.vibratorEnabled) {
              service.vibrator.vibrate(10L);
            }
            // Resetting to "none" makes one request toggle the torch exactly once.
            service.command = "none";
          } else {
            service.cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            MainActivity.camera.setParameters(service.cameraParams);
            service.broadcastState("OFF");
            if (MainActivity.soundEnabled) {
              service.soundPool.play(service.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
            if (MainActivity.vibratorEnabled) {
              service.vibrator.vibrate(10L);
            }
            service.command = "none";
          }
        }
        // Any exception here, including an interrupted sleep, is caught and the loop continues
        // while running stays true.
        sleep(1000L);
      } catch (Exception e) {
      }
    }
  }
}
