/*
 * Tests the settings screen, MainPreference, which both the light screen and resident MainActivity
 * request with code 1, and what each caller does with the stored values when it returns. Results
 * come back as RESULT_CANCELED, so the callers apply the preferences whatever the result code. In
 * the light screen a changed resident setting makes it finish with result 1, which MainActivity
 * answers by starting and binding the service. In resident mode, turning resident off unbinds and
 * stops the service and opens the light screen with request code 2. The shake threshold is always
 * the stored seek bar value plus 5.
 */
package jp.gr.java_conf.light2shake_anytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  /**
   * Stays null unless a test starts the resident service through ResidentTest.startResident;
   * tearDown destroys it.
   */
  private ServiceController<LightService> service;

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
  }

  /** Taps the preference button; MainPreference must be asked for with request code 1. */
  private Intent openSettings(Activity from) {
    from.findViewById(R.id.preference).performClick();
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(MainPreference.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(1, started.requestCode);
    return started.intent;
  }

  /**
   * Needs a MainActivity launched with resident off, so that it has started the light screen for a
   * result.
   */
  private SubActivity openLightScreen(ActivityController<MainActivity> main) {
    Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
  }

  @Test
  public void settingsScreenListsTheSixSettingsAndBackCloses() {
    SubActivity sub = openLightScreen(StartTest.launch());
    MainPreference preference =
        Robolectric.buildActivity(MainPreference.class, openSettings(sub)).setup().get();
    // The settings screen's list holds six rows.
    assertEquals(6, ((ListView) preference.findViewById(android.R.id.list)).getAdapter().getCount());
    preference.findViewById(R.id.back_home).performClick();
    assertTrue(preference.isFinishing());
  }

  @Test
  public void seekBarStoresOnReleaseKeepsRefusedValuesAndRestores() {
    MainPreference preference = Robolectric.buildActivity(MainPreference.class).setup().get();
    SeekBar bar = preference.findViewById(R.id.pref_seekbar);
    TextView label = preference.findViewById(R.id.textView1);
    // The bar runs from 0 to 20, starts at 10, and its label is the string resource followed by
    // the number.
    assertEquals(20, bar.getMax());
    assertEquals(10, bar.getProgress());
    assertEquals(app.getString(R.string.pref_shake_text) + 10, label.getText().toString());

    bar.setProgress(13);
    assertEquals(app.getString(R.string.pref_shake_text) + 13, label.getText().toString());
    // The -1 fallback is not returned, so 10 is already stored before any release; moving the
    // thumb only updates the label.
    assertEquals("Stored only when the thumb is let go", 10, prefs.getInt("shake", -1));
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    assertEquals(13, prefs.getInt("shake", -1));

    SeekBarPreference shake = (SeekBarPreference) preference.findPreference("shake");
    // A change listener that returns false refuses the new value, so releasing the thumb at 4
    // leaves 13 stored.
    shake.setOnPreferenceChangeListener((p, value) -> false);
    bar.setProgress(4);
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    assertEquals(13, prefs.getInt("shake", -1));

    // A newly created screen reads the stored 13 back into its bar.
    MainPreference again = Robolectric.buildActivity(MainPreference.class).setup().get();
    assertEquals(13, ((SeekBar) again.findViewById(R.id.pref_seekbar)).getProgress());
  }

  @Test
  public void lightScreenAppliesSettingsAndAChangedResidentStartsTheService() {
    ActivityController<MainActivity> main = StartTest.launch();
    SubActivity sub = openLightScreen(main);
    Intent settings = openSettings(sub);
    prefs.edit().putInt("shake", 12).putBoolean("se", false).putBoolean("vibrator", false)
        .putBoolean("touch", false).putBoolean("shakeope", false).commit();
    shadowOf(sub).receiveResult(settings, Activity.RESULT_CANCELED, null);
    // Stored shake 12 plus 5 gives 17.
    assertEquals(17F, MainActivity.shakeThreshold, 0F);
    assertFalse(MainActivity.soundEnabled || MainActivity.vibratorEnabled
        || MainActivity.shakeOperationEnabled);
    // With touch off the light button is disabled, and the light screen stays open since resident
    // did not change.
    assertFalse(sub.findViewById(R.id.light).isEnabled());
    assertFalse(sub.isFinishing());

    settings = openSettings(sub);
    prefs.edit().putBoolean("resident", true).commit();
    shadowOf(sub).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertTrue(sub.isFinishing());
    // Turning resident on makes the light screen finish with result 1 instead of 0.
    assertEquals(1, shadowOf(sub).getResultCode());

    // Result 1 for request code 2 is delivered to MainActivity by hand; it starts and binds the
    // service and shows the button off.
    main.get().onActivityResult(2, 1, null);
    assertEquals(LightService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(shadowOf(app).getBoundServiceConnections().contains(main.get().serviceConnection));
    assertEquals(R.drawable.off, StartTest.background(main.get().findViewById(R.id.light)));
    assertFalse(main.get().isFinishing());
  }

  @Test
  public void residentMainActivityPassesSettingsToTheServiceAndLeavesResidentMode() {
    ActivityController<MainActivity>[] main = new ActivityController[1];
    service = ResidentTest.startResident(main);
    assertSame(service.get(), main[0].get().lightService);
    Intent settings = openSettings(main[0].get());
    prefs.edit().putInt("shake", 2).putBoolean("se", false).putBoolean("touch", false).commit();
    shadowOf(main[0].get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
    // Stored shake 2 plus 5 gives 7; vibrator was not written, so it keeps its default of true.
    assertEquals(7F, MainActivity.shakeThreshold, 0F);
    assertFalse(MainActivity.soundEnabled);
    assertTrue(MainActivity.vibratorEnabled);
    assertFalse(main[0].get().findViewById(R.id.light).isEnabled());

    settings = openSettings(main[0].get());
    prefs.edit().putBoolean("resident", false).commit();
    shadowOf(main[0].get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
    // Turning resident off unbinds the connection, stops the service and opens the light screen
    // with request code 2, as a launch with resident off does.
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main[0].get().serviceConnection));
    assertEquals(LightService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    ShadowActivity.IntentForResult started = shadowOf(main[0].get()).getNextStartedActivityForResult();
    assertEquals(SubActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(2, started.requestCode);
  }
}
