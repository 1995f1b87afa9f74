/*
 * Holds a launch test and the helpers the other tests import statically. launch starts
 * MainActivity from the manifest's launcher entry, and flash reads the mode of the camera
 * MainActivity keeps in a static field. shake feeds one reading to every registered listener and
 * then runs the main looper, so whatever the app posts in response has already taken effect when
 * it returns. background and logged read back, through shadows and ShadowLog, what the app's views
 * and the analytics and ad stubs recorded.
 */
package jp.gr.java_conf.light2shake_anytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launchOpensTheLightScreenWithTheFlashOff() {
    MainActivity main = launch().get();
    assertTrue(main.getApplication() instanceof AnalyticsApplication);

    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(SubActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(2, started.requestCode);

    SubActivity sub = Robolectric.buildActivity(SubActivity.class, started.intent).setup().get();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
    assertEquals(R.drawable.off, background(sub.findViewById(R.id.light)));
    // The ad and analytics stubs only log, so these entries show that an ad was requested and a
    // screen hit was sent for each activity.
    assertTrue(logged("AdView", "loadAd"));
    assertTrue(logged("Tracker", "MainActivity"));
    assertTrue(logged("Tracker", "SubActivity"));
  }

  /** Starts MainActivity as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
  static ActivityController<MainActivity> launch() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  static String flash() {
    // Throws NullPointerException once MainActivity has released the camera and cleared the field.
    return MainActivity.camera.getParameters().getFlashMode();
  }

  static void press(View view) {
    // Only a down event with no up, so the view shows its pressed image but no click follows.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  /** Sends one accelerometer reading, x across and gravity down, and runs what it posts. */
  static void shake(Sensor accelerometer, float x) {
    Context context = RuntimeEnvironment.getApplication();
    shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
        .sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setValues(new float[] {x, 0F, 9.8F}).build());
    // Runs what the listener posted to the main looper, such as the button image update and the
    // state broadcast.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Nine readings at rest, so that one reading weighs a tenth of the average. */
  static void settle(Sensor accelerometer) {
    for (int i = 0; i < 9; i++) {
      shake(accelerometer, 0F);
    }
  }

  static int background(View view) {
    // Gives the resource id the drawable was created from, which the tests compare with R.drawable
    // values.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  /**
   * A substring match over every entry logged under the tag.
   */
  static boolean logged(String tag, String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }
}
