/*
 * Tests resident mode, where MainActivity binds LightService and the service toggles the flash on
 * the app's behalf and broadcasts each new state, which the button follows. Before each test,
 * startResident plays the host's part so the service is created, started, bound and listed as
 * running. Taps are handled on a TouchLightThread in real time, so awaitFlashNot sleeps until that
 * thread has switched the flash and posted its broadcast, and then runs the main looper. Shakes
 * are handled synchronously within StartTest.shake. tearDown destroys the service unless a test
 * has already done so and cleared the field.
 */
package jp.gr.java_conf.light2shake_anytime;

import static jp.gr.java_conf.light2shake_anytime.StartTest.background;
import static jp.gr.java_conf.light2shake_anytime.StartTest.flash;
import static jp.gr.java_conf.light2shake_anytime.StartTest.press;
import static jp.gr.java_conf.light2shake_anytime.StartTest.settle;
import static jp.gr.java_conf.light2shake_anytime.StartTest.shake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ResidentTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  private final ShadowSensorManager sensors = shadowOf(sensorManager);
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  /**
   * A one-element array, so startResident can hand back the MainActivity controller along with the
   * service controller it returns.
   */
  private final ActivityController<MainActivity>[] main = new ActivityController[1];
  /**
   * Set to null by a test that destroys the service itself, so tearDown does not destroy it a
   * second time.
   */
  private ServiceController<LightService> service;

  @Before
  public void setUp() {
    sensors.addSensor(accelerometer);
    service = startResident(main);
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
  }

  /**
   * Looked up from the current MainActivity each time, since tests may replace main[0] or the view
   * state.
   */
  private View light() {
    return main[0].get().findViewById(R.id.light);
  }

  /**
   * Waits, in real time as TouchLightThread polls, for the flash to leave the given mode and for
   * the broadcast of its new state, which the thread sends just after.
   */
  private void awaitFlashNot(String mode) throws InterruptedException {
    // At most 60 rounds of 50 ms, about three seconds. The loop keeps waiting while the flash is
    // still in the given mode or the main looper has nothing queued yet, since the broadcast
    // follows the mode change. On timeout it ends quietly and the asserts that follow fail.
    for (int i = 0;
        i < 60 && (flash().equals(mode) || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launchStartsAndBindsTheServiceWhichShowsItsNotification() throws InterruptedException {
    assertEquals(LightService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertSame(service.get(), main[0].get().lightService);
    assertEquals("off", flash());
    // The default shake setting of 10 gives this threshold of 15; SettingsTest shows the same
    // offset of 5 with other values.
    assertEquals(15F, MainActivity.shakeThreshold, 0F);
    assertTrue(sensors.hasListener(service.get(), accelerometer));
    // The wake lock is held for as long as the service runs; the end test checks that it is
    // released.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

    Notification notification = shadowOf((NotificationManager)
        app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
    assertEquals(app.getString(R.string.app_name),
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(R.string.notify_summary),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    shadowOf(app).clearStartedServices();
    // A second launch while the service is listed as running binds to it again and must leave the
    // started-service count at one.
    MainActivity again = StartTest.launch().get(); // as from the notification
    assertEquals("Only bound, not started again while it runs",
        1, shadowOf(app).getAllStartedServices().size());
    assertEquals(15F, MainActivity.shakeThreshold, 0F);
    again.findViewById(R.id.light).performClick();
    // Waits for whatever mode is current to change, so the test does not depend on the state the
    // first tap left.
    awaitFlashNot(flash());
    assertEquals(R.drawable.on, background(again.findViewById(R.id.light)));
  }

  @Test
  public void tapHasTheServiceToggleTheFlashAndTheButtonFollows() throws InterruptedException {
    // In resident mode a press with the flash off shows pushoff, the reverse of the light screen
    // in LightScreenTest.
    press(light());
    assertEquals(R.drawable.pushoff, background(light()));
    light().performClick();
    awaitFlashNot("off");
    assertEquals("torch", flash());
    assertEquals(R.drawable.on, background(light()));
    // pushed follows the broadcast state: true while the flash is on and false after it goes off.
    assertTrue(main[0].get().pushed);
    assertTrue(shadowOf(service.get().soundPool).wasResourcePlayed(R.raw.lightonoff));
    // Each toggle by the service vibrates for 10 ms.
    assertEquals(10L, shadowOf(service.get().vibrator).getMilliseconds());
    press(light());
    assertEquals(R.drawable.pushon, background(light()));

    light().performClick();
    awaitFlashNot("torch");
    assertEquals(R.drawable.off, background(light()));
    assertFalse(main[0].get().pushed);
  }

  @Test
  public void tapDoesNothingWhileTheServiceIsNotRunning() {
    // With no running services listed, MainActivity treats the service as stopped and sends it no
    // command, so command keeps its initial "none".
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.emptyList());
    light().performClick();
    assertEquals("none", service.get().command);
  }

  @Test
  public void shakeTogglesOnceASecondAndBroadcastsTheState() {
    settle(accelerometer);
    shake(accelerometer, 14F);
    assertEquals("off", flash());
    // With shaking disabled in the service, a reading well over the threshold is ignored.
    service.get().setShakeEnabled(false);
    shake(accelerometer, 30F);
    assertEquals("off", flash());

    service.get().setShakeEnabled(true);
    shake(accelerometer, 30F);
    assertEquals("torch", flash());
    // The state broadcast sent with the toggle ran during shake's idle, so the button already
    // shows the on image.
    assertEquals(R.drawable.on, background(light()));
    shake(accelerometer, -30F);
    // The clock has not moved since the last toggle, so this reading falls inside the one-second
    // gap and is ignored.
    assertEquals("Within a second of the last toggle", "torch", flash());
  }

  @Test
  public void screenOffRegistersTheAccelerometerAgain() {
    // The listener is removed first, so the assertion shows that the screen-off broadcast, through
    // LightServiceHolder and the runnable it posts, registers it again.
    sensorManager.unregisterListener(service.get());
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(sensors.hasListener(service.get(), accelerometer));
  }

  @Test
  public void homeShowsTheLauncherAndTheServiceKeepsRunning() {
    // Home only starts the launcher; MainActivity stays open and the service is neither stopped
    // nor finished.
    main[0].get().findViewById(R.id.home).performClick();
    Intent home = shadowOf(main[0].get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertNull(shadowOf(app).getNextStoppedService());
    assertFalse(main[0].get().isFinishing());
  }

  @Test
  public void endStopsTheServiceWhichCleansUpAndReleasesTheCamera() {
    // Started again while it runs, as MainActivity does on result 1 from the light screen; it
    // needs MainActivity's camera, so it is not restarted after its process dies.
    assertEquals(Service.START_NOT_STICKY,
        service.get().onStartCommand(new Intent(app, LightService.class), 0, 2));
    // End finishes MainActivity; destroying it unbinds the connection, stops the service and
    // releases the static camera.
    main[0].get().findViewById(R.id.end).performClick();
    assertTrue(main[0].get().isFinishing());
    main[0].destroy();
    assertNull(MainActivity.camera);
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main[0].get().serviceConnection));
    assertEquals(LightService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());

    // The shadow does not destroy a stopped service, so the test does it here, then clears the
    // field so tearDown does not repeat it.
    service.destroy();
    LightService stopped = service.get();
    service = null;
    assertFalse(stopped.running);
    assertFalse(sensors.hasListener(stopped));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.string.app_name));
  }

  /**
   * Launches the app with resident on. The host's part: it binds the LightService that
   * MainActivity asks for, creates and starts it, and lists it as running.
   */
  static ServiceController<LightService> startResident(ActivityController<MainActivity>[] main) {
    Application app = RuntimeEnvironment.getApplication();
    // Must be committed before launch, so that MainActivity binds the service instead of starting
    // the light screen for a result.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("resident", true).commit();
    ServiceController<LightService> service = Robolectric.buildService(LightService.class);
    ComponentName name = new ComponentName(app, LightService.class);
    // Registered before launch, so that MainActivity's bindService connects to this controller's
    // service instance.
    shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
    main[0] = StartTest.launch();
    // Created and started after launch, with flags 0 and start id 1, since the shadow only records
    // MainActivity's startService call.
    service.create().startCommand(0, 1);
    // Listing the service as running is what MainActivity checks before sending a tap to it; the
    // no-service test clears this list.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = name;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(running));
    return service;
  }
}
