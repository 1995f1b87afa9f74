/*
 * Tests the light screen, a SubActivity that MainActivity starts for a result when resident mode
 * is off, against shadowed sensor, vibrator and sound services. Each test writes any settings
 * first, then calls open() and drives the screen by touch, click or accelerometer readings through
 * StartTest's helpers. The flash state is always read from MainActivity's static camera, so a
 * launched MainActivity must hold it. The one-second idle in vibratedAndReset also moves the clock
 * the app reads, which the shake test depends on between toggles.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

// Instrumented, so that the app reads the clock that the test moves.
@Config(instrumentedPackages = "jp.gr.java_conf.light2shake_anytime")
@RunWith(RobolectricTestRunner.class)
public class LightScreenTest {

  private Context context;
  private ShadowSensorManager sensors;
  private Sensor accelerometer;
  private ActivityController<MainActivity> main;
  /**
   * The result request MainActivity made in the last open(); its request code is handed back to
   * MainActivity by hand when a test returns from the light screen.
   */
  private ShadowActivity.IntentForResult started;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
  }

  /**
   * Reassigns main and started on every call, so each round of the end/home/back loop works on a
   * fresh MainActivity and its own request.
   */
  private SubActivity open() {
    main = StartTest.launch();
    started = shadowOf(main.get()).getNextStartedActivityForResult();
    return Robolectric.buildActivity(SubActivity.class, started.intent).setup().get();
  }

  private void setting(String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
  }

  /**
   * The state is read before the idle; the one-second idle then lets the vibration end and moves
   * the app's clock past the one-second gap between shake toggles.
   */
  private boolean vibratedAndReset() {
    boolean vibrating = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return vibrating;
  }

  @Test
  public void tapTogglesTheFlashWithImageSoundAndVibration() {
    SubActivity sub = open();
    View light = sub.findViewById(R.id.light);

    // A down touch alone swaps in the pressed image without clicking; with the flash off it is
    // pushon, and later, with it on, pushoff.
    press(light);
    assertEquals(R.drawable.pushon, background(light));
    assertTrue(light.performClick());
    assertEquals("torch", flash());
    assertEquals(R.drawable.on, background(light));
    assertTrue(shadowOf(sub.soundPool).wasResourcePlayed(R.raw.lightonoff));
    assertTrue(vibratedAndReset());

    press(light);
    assertEquals(R.drawable.pushoff, background(light));
    light.performClick();
    assertEquals("off", flash());
    assertEquals(R.drawable.off, background(light));
  }

  @Test
  public void settingsOffSilenceTheTapAndDisableTheButtonAndShaking() {
    setting("se", false);
    setting("vibrator", false);
    setting("touch", false);
    setting("shakeope", false);
    SubActivity sub = open();
    // As the threshold test shows, a reading of 30 after settling toggles with shakeope on; here
    // the flash stays off.
    settle(accelerometer);
    shake(accelerometer, 30F);
    assertEquals("off", flash());

    View light = sub.findViewById(R.id.light);
    assertFalse(light.isEnabled());

    // Calling onClick directly shows that the handler itself still toggles the flash while sound
    // and vibration stay off.
    sub.onClick(light);
    assertEquals("torch", flash());
    assertFalse(shadowOf(sub.soundPool).wasResourcePlayed(R.raw.lightonoff));
    assertFalse(vibratedAndReset());
  }

  @Test
  public void shakeBeyondTheThresholdTogglesAtMostOnceASecond() {
    SubActivity sub = open();
    assertTrue(sensors.hasListener(sub, accelerometer));
    View light = sub.findViewById(R.id.light);

    settle(accelerometer);
    // 14 stays under the default threshold of 15 that ResidentTest asserts, while 30 goes over it.
    shake(accelerometer, 14F);
    assertEquals("off", flash());

    shake(accelerometer, 30F);
    assertEquals("torch", flash());
    assertEquals(R.drawable.on, background(light));
    assertTrue(shadowOf(sub.soundPool).wasResourcePlayed(R.raw.lightonoff));
    assertTrue(vibratedAndReset());

    // The one-second idle in vibratedAndReset has passed, so -30 toggles as well; the swing's
    // direction does not matter, only its size.
    shake(accelerometer, -30F);
    assertEquals("off", flash());
    shake(accelerometer, 30F);
    shake(accelerometer, -30F);
    assertEquals("Within a second of the last toggle", "off", flash());
  }

  @Test
  public void endHomeAndBackReturnZeroAndMainActivityReleasesTheCamera() {
    // 0 is no view id here and selects the back key round instead of a click.
    for (int id : new int[] {R.id.end, R.id.home, 0}) {
      SubActivity sub = open();
      if (id == 0) {
        sub.onBackPressed();
      } else {
        sub.findViewById(id).performClick();
      }
      assertTrue(sub.isFinishing());
      assertEquals(0, shadowOf(sub).getResultCode());
      // The shadow does not deliver the result, so it is passed to MainActivity by hand with the
      // stored request code; result 0 makes MainActivity finish.
      main.get().onActivityResult(started.requestCode, 0, null);
      assertTrue(main.get().isFinishing());
      // Destroying MainActivity releases the camera and clears the static field, so the next round
      // opens a new one.
      main.destroy();
      assertNull(MainActivity.camera);
    }
  }

  @Test
  public void homeKeyFinishesMainActivity() {
    open();
    // The system sends this action when the home key is pressed; idle runs the receiver, which
    // finishes MainActivity.
    context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.get().isFinishing());
  }
}
