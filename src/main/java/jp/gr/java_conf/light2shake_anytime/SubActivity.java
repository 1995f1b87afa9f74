/*
 * Runs a title-less flashlight screen that toggles the shared camera's torch by tapping a button
 * or by shaking the device, with optional sound and a short vibration as feedback. onCreate wires
 * the buttons, home receiver, ad banner and sound, and copies stored preferences into the static
 * settings kept on MainActivity. onResume starts accelerometer updates and onDestroy stops them
 * and releases resources. onSensorChanged keeps a ten-sample history per axis and flips the torch
 * when any axis strays from its average by more than the threshold. The preference screen returns
 * through onActivityResult, which reloads the settings.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts as its own sensor, click and touch listener, so the accelerometer and every button report
 * back to methods of this activity.
 */
public class SubActivity extends FragmentActivity
    implements SensorEventListener, View.OnClickListener, View.OnTouchListener {

  private SensorManager sensorManager = null;
  private Button lightButton;
  private Button endButton;
  private Button homeButton;
  private Button preferenceButton;
  SoundPool soundPool;
  private int soundId;
  private float accelX;
  private float accelY;
  private float accelZ;
  /**
   * Per-axis sliding windows of the latest accelerometer readings, capped at ten entries by
   * addToHistory.
   */
  private final Queue<Float> xHistory = new LinkedList<Float>();
  private final Queue<Float> yHistory = new LinkedList<Float>();
  private final Queue<Float> zHistory = new LinkedList<Float>();
  /**
   * Time in milliseconds of the last shake toggle; zero means none yet, which lets the first shake
   * through without waiting.
   */
  private long lastShakeTime;
  private Camera.Parameters cameraParameters;
  private HomeReceiver homeReceiver;
  Vibrator vibrator;
  private AdView adView;
  private AdRequest adRequest;


  /**
   * Once the queue holds ten values the oldest is dropped before the new one is added, so the
   * eleventh sample evicts the first.
   */
  private void addToHistory(Queue<Float> history, float value) {
    if (history.size() >= 10) {
      history.remove();
    }
    history.add(value);
  }

  // True when the current value differs from the recent average by more than the threshold
  private boolean exceedsThreshold(Queue<Float> history, float currentValue) {
    // The average includes the current value, because onSensorChanged adds it first, and that also
    // keeps the size at least one. Example: history 0,0,0,0,30 averages 6, and |6 - 30| = 24
    // exceeds the default threshold of 15.
    float historySum = 0.0F;
    for (float sample : history) {
      historySum += sample;
    }
    return Math.abs(historySum / history.size() - currentValue)
           > MainActivity.shakeThreshold;
  }

  /**
   * Sends accelerometer readings to onSensorChanged at the UI rate; called from onResume.
   */
  private void registerSensor() {
    sensorManager.registerListener(
        this, 
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
        SensorManager.SENSOR_DELAY_UI);
  }

  /**
   * Removes this activity from every sensor it listens to.
   */
  private void unregisterSensor() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onAccuracyChanged (Sensor sensor, int accuracy) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the settings screen opened from onClick; on return each stored setting is
    // re-read into MainActivity's static fields.
    if (requestCode == 1) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      
      // The stored value is offset by 5, so the default 10 gives a threshold of 15; onCreate
      // applies the same offset.
      int shake = sharedPreferences.getInt("shake", 10) + 5;
      if (shake != MainActivity.shakeThreshold) {
        MainActivity.shakeThreshold = shake;
      }

      boolean se = sharedPreferences.getBoolean("se", true);
      if (se != MainActivity.soundEnabled) {
        MainActivity.soundEnabled = se;
      }

      boolean vibrator = sharedPreferences.getBoolean("vibrator", true);
      if (vibrator != MainActivity.vibratorEnabled) {
        MainActivity.vibratorEnabled = vibrator;
      }

      boolean touch = sharedPreferences.getBoolean("touch", true);
      if (touch != MainActivity.touchEnabled) {
        // Touch toggling is switched by enabling or disabling the light button itself.
        lightButton.setEnabled(touch);
        MainActivity.touchEnabled = touch;
      }

      boolean shakeope = sharedPreferences.getBoolean("shakeope", true);
      if (shakeope != MainActivity.shakeOperationEnabled) {
        MainActivity.shakeOperationEnabled = shakeope;
      }

      boolean resident = sharedPreferences.getBoolean("resident", false);
      // A change to the resident setting closes this screen and reports result 1 to the activity
      // that started it; the other settings take effect in place.
      if (resident != MainActivity.residentEnabled) {
        MainActivity.residentEnabled = resident;
        setResult(1);
        finish();
      }
    }
  }

  @Override
  public void onBackPressed() {
      // Result 0 marks an ordinary exit, as the end and home buttons also return.
      setResult(0);
      finish();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.light) {
      // The torch state is read from the shared camera rather than kept locally, so taps and
      // shakes toggle from the camera's current flash mode.
      cameraParameters = MainActivity.camera.getParameters();
      // Any mode other than off, such as torch, counts as on and is switched off.
      if (cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        MainActivity.camera.setParameters(cameraParameters);
        if (MainActivity.soundEnabled) {
          soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        if (MainActivity.vibratorEnabled) {
          vibrator.vibrate(10L);
        }
        lightButton.setBackgroundResource(R.drawable.on);
      } else {
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        MainActivity.camera.setParameters(cameraParameters);
        if (MainActivity.soundEnabled) {
          soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        if (MainActivity.vibratorEnabled) {
          vibrator.vibrate(10L);
        }
        lightButton.setBackgroundResource(R.drawable.off);
      }
    } else if (v.getId() == R.id.end) {
      setResult(0);
      finish();
    } else if (v.getId() == R.id.home) {
      setResult(0);
      finish();
    } else if (v.getId() == R.id.preference) {
      // Opens the settings screen with request code 1, which onActivityResult matches.
      startActivityForResult(new Intent(this, MainPreference.class), 1);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // タイトルを非表示にする(setContentViewより前に記述すること)
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_main);

    //ホームボタンを処理する
    homeReceiver = new HomeReceiver();
    // The receiver is registered here and unregistered in onDestroy, so the two calls must stay
    // paired.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    registerReceiver(homeReceiver, filter);


    lightButton = (Button) findViewById(R.id.light);
    lightButton.setOnClickListener(this);
    lightButton.setOnTouchListener(this);

    endButton = (Button) findViewById(R.id.end);
    endButton.setOnClickListener(this);

    homeButton = (Button) findViewById(R.id.home);
    homeButton.setOnClickListener(this);

    preferenceButton = (Button) findViewById(R.id.preference);
    preferenceButton.setOnClickListener(this);

    sensorManager =
        (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    // Forces the shared camera's flash off on entry so tap and shake toggles start from a known
    // mode.
    cameraParameters = MainActivity.camera.getParameters();
    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    MainActivity.camera.setParameters(cameraParameters);

    //バナー
    adView = (AdView) findViewById(R.id.adView);
      // リクエストを生成します。
    adRequest = new AdRequest.Builder().build();

      // 広告ビューで広告リクエストをロードします。
    adView.loadAd(adRequest);


    // Loads the same keys and defaults as onActivityResult; the two places must agree.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    MainActivity.soundEnabled = sharedPreferences.getBoolean("se", true);
    MainActivity.vibratorEnabled = sharedPreferences.getBoolean("vibrator", true);
    MainActivity.touchEnabled = sharedPreferences.getBoolean("touch", true);
    MainActivity.shakeOperationEnabled = sharedPreferences.getBoolean("shakeope", true);
    MainActivity.residentEnabled = sharedPreferences.getBoolean("resident",false);
    MainActivity.shakeThreshold = sharedPreferences.getInt("shake", 10) + 5;


    // Up to 5 simultaneous streams of music.
    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    // The returned id is the sound every play call in this class uses.
    soundId = soundPool.load(this, R.raw.lightonoff, 1);

    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);  
    // Applied after the settings load so the button follows the stored touch preference.
    lightButton.setEnabled(MainActivity.touchEnabled);
  }

  @Override
  public void onDestroy() {
    // Stops the listener registered in onResume; onPause does not unregister it, so shake toggling
    // continues while the activity is paused.
    unregisterSensor();
    unregisterReceiver(homeReceiver);
    soundPool.release();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    registerSensor();
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // With shake operation off, readings are ignored entirely and the histories stop updating.
    if (MainActivity.shakeOperationEnabled) {
      accelX = event.values[0];
      accelY = event.values[1];
      accelZ = event.values[2];

      // Adding before testing puts the current sample into the average it is compared against.
      addToHistory(xHistory, accelX);
      addToHistory(yHistory, accelY);
      addToHistory(zHistory, accelZ);

      long nowTime = System.currentTimeMillis();

      // One axis crossing the threshold is enough; the time guard then allows at most one toggle
      // per 1000 ms. Example: a shake handled at 5000 ms blocks further toggles until 6000 ms.
      if ((exceedsThreshold(xHistory, accelX) 
           || exceedsThreshold(yHistory, accelY) 
           || exceedsThreshold(zHistory, accelZ)) 
          && (lastShakeTime == 0 || nowTime >= lastShakeTime + 1000)) {
        lastShakeTime = nowTime;

        cameraParameters = MainActivity.camera.getParameters();
        if (cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
          cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          lightButton.setBackgroundResource(R.drawable.on);
        } else {
          cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          lightButton.setBackgroundResource(R.drawable.off);
        }
        // Unlike onClick, the mode is chosen and the drawing set first, then the camera is written
        // once for either branch.
        MainActivity.camera.setParameters(cameraParameters);
        if (MainActivity.soundEnabled) {
          soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        if (MainActivity.vibratorEnabled) {
          vibrator.vibrate(10);
        }
      }
    }
  }

  @Override
  protected void onStart() {

     super.onStart();

     // Sends a screen view for this activity to the analytics tracker held by the application
     // object on every start.
     Tracker t = ((AnalyticsApplication) getApplication()).getTracker();
     t.setScreenName("SubActivity");
     t.send(new HitBuilders.AppViewBuilder().build());
  }

  @Override
  public void onStop() {
     super.onStop();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // On press-down only, shows the pressed variant of the current state; the click handler then
    // replaces it with the new state.
    if (v.getId() == R.id.light && event.getAction() == MotionEvent.ACTION_DOWN) {
      cameraParameters = MainActivity.camera.getParameters();
      if (cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
        lightButton.setBackgroundResource(R.drawable.pushon);
      } else {
        lightButton.setBackgroundResource(R.drawable.pushoff);
      }
    }
    // Returning false lets the button go on handling the touch, so onClick still fires.
    return false;
  }
}
