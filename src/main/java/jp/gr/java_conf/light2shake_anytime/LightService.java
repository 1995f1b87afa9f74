/*
 * Background service that toggles the camera torch when the accelerometer reports a shake, using
 * the static camera and setting fields held by MainActivity. onCreate copies the stored
 * preferences into those statics and forces the flash off, so MainActivity.camera must already be
 * open. It also prepares sound and vibration and posts an ongoing notification. onStartCommand
 * registers the sensor and, unless running is set, takes a partial wake lock and starts a
 * TouchLightThread. Each sample joins a ten-reading history for its axis, and a reading far from
 * its axis average flips the flash, broadcasts the new state, and plays a sound or vibrates as the
 * settings allow.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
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
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class LightService extends Service implements SensorEventListener{

	/**
	 * Used as the wake lock tag, and matched against running service class names in
	 * MainActivity.isServiceRunning.
	 */
	public static final String className = LightService.class.getName();
	
	final IBinder binder = new LightBinder(this);
	
	private SensorManager sensorManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Time of the last flash toggle in milliseconds; 0 means no toggle yet, which lets the first
	 * shake through the one-second gap check.
	 */
	private long last_toggleTime;
	/**
	 * Checked in onStartCommand to skip taking the wake lock and starting a new thread; cleared in
	 * onDestroy.
	 */
	boolean running = false;
	/**
	 * Last value passed to setCommand, such as touch_light from MainActivity's light button;
	 * starts as none.
	 */
	String command = "none";
	SoundPool soundPool;
	int soundId;
	Vibrator vibrator;
	Camera.Parameters cameraParams;
	
    /**
     * One sliding window per axis, holding boxed Float readings and capped at ten entries by
     * pushSample.
     */
    private final Queue accelX_history = new LinkedList();
    private final Queue accelY_history = new LinkedList();
    private final Queue accelZ_history = new LinkedList();

    private float accelX;
    private float accelY;
    private float accelZ;
    
	private NotificationManager nm;

	 /**
	  * Registered for screen-off broadcasts in onCreate and unregistered in onDestroy.
	  */
	 public BroadcastReceiver mReceiver = new LightServiceHolder(this);
	 
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
		PowerManager pmanager=(PowerManager)getSystemService(POWER_SERVICE);
		wakeLock=pmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, className);
		
		IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver,filter);
		
		// Starting with the flash off puts the torch in a known state that matches the OFF test in
		// onSensorChanged.
		cameraParams=MainActivity.camera.getParameters();
		cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		MainActivity.camera.setParameters(cameraParams);
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored slider value is offset by 5, so the default 10 gives a threshold of 15, and
		// the slider's 0..20 range gives 5..25.
		MainActivity.shakeThreshold = prefs.getInt("shake", 10) + 5;
		MainActivity.soundEnabled = prefs.getBoolean("se",true);
		MainActivity.vibratorEnabled = prefs.getBoolean("vibrator",true);
		MainActivity.shakeOperationEnabled = prefs.getBoolean("shakeope",true);
		soundPool=new SoundPool(5,AudioManager.STREAM_MUSIC,0);
		soundId=soundPool.load(this,R.raw.lightonoff,1);
        vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
	
		showNotification();
	}

	@Override
	public void onDestroy() {
		
		unregisterReceiver(mReceiver);
		unregisterSensor();
		wakeLock.release();
		running = false;
		soundPool.release();
		cancelNotification();
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// While shake control is off, no samples are recorded, so the histories keep their older
		// readings until it is turned back on.
		if(MainActivity.shakeOperationEnabled){
		
	        accelX= event.values[ SensorManager.DATA_X ];
	        accelY= event.values[ SensorManager.DATA_Y ];
	        accelZ= event.values[SensorManager.DATA_Z ];

	        // The new reading enters the window before the test, so it is part of the average. For
	        // the first sample the average equals the reading and nothing triggers. With a
	        // threshold of 15, nine readings of 0 and a new 20 average 2, and the difference of 18
	        // triggers a toggle.
	        pushSample( accelX_history, accelX );
	        pushSample( accelY_history, accelY );
	        pushSample( accelZ_history, accelZ );
        
	        long now = System.currentTimeMillis();
        
	        	// A jump on any single axis is enough to toggle.
	        	if ( exceedsThreshold( accelX_history, accelX )||exceedsThreshold( accelY_history, accelY )||exceedsThreshold( accelZ_history, accelZ )){ 
	        	// 一秒経っているかチェック
	        		if ((last_toggleTime == 0) || (now >= (last_toggleTime+ 1000L))) {
	        		// 時刻更新
	        			last_toggleTime = now;
	        			// ライトのON/OFF
	        			cameraParams=MainActivity.camera.getParameters();
	        			// Any mode other than off counts as lit and is switched off. The state is
	        			// broadcast before the parameters are applied to the camera.
	        			if(cameraParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
	        				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        				broadcastState("ON");
	        			}else{
	        				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        				broadcastState("OFF");
	        			}
							
	        			MainActivity.camera.setParameters(cameraParams);
						// Sound and vibration follow the toggle only when the static flags allow
						// them, and those flags can be changed at run time through the setters.
						if(MainActivity.soundEnabled)
	        				soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
						if(MainActivity.vibratorEnabled)
							vibrator.vibrate(10);
	        		}
	        	}
	       
		}
	}
	
	/**
	 * FIFO window: once ten readings are held, the oldest is removed before the new one is added.
	 */
	private void pushSample( Queue accel_history, float newSample ) {
        if ( accel_history.size() >= 10 ) {
            accel_history.remove();
        }
            accel_history.add( newSample );
    }

    /**
     * Compares the new reading with the mean of the window. An empty window would give NaN and
     * return false, but callers always push first, so the window holds at least one reading.
     */
    private boolean exceedsThreshold( Queue accel_history, float newSample ) {
        float ave= 0;
        
        Iterator it= accel_history.iterator();
        while( it.hasNext() ) {
            ave+= (Float) it.next();
        }
        ave= ave / accel_history.size();
        if ( Math.abs( ave - newSample ) > MainActivity.shakeThreshold ) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Samples arrive at the UI delay rate. This runs on every start command, not just the first.
	 */
	final void registerSensor(){
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}
	
	final void unregisterSensor(){
		sensorManager.unregisterListener(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		registerSensor();
		if(!running){
			wakeLock.acquire();
			new TouchLightThread(this).start();
		}
		// Not restarted after its process is killed: it needs the camera that MainActivity opens.
		return START_NOT_STICKY;
	}

	/**
	 * The notification id R.string.app_name is the same id cancelNotification removes. The ongoing
	 * flag keeps the notification in place, and tapping it opens MainActivity.
	 */
	private void showNotification() {
    	nm= (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	Notification notification= new Notification(R.drawable.ic_launcher,getString(R.string.app_name), System.currentTimeMillis());
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    	notification.flags= Notification.FLAG_ONGOING_EVENT;
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.notify_summary),pIntent);
        nm.notify(R.string.app_name, notification);
    }
	
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);
    }
    
    /**
     * Sends the change_light action that MainActivity's receiver filters on, with ON or OFF in the
     * message extra.
     */
    void broadcastState(String state){
    	Intent intent = new Intent();
    	intent.putExtra("message", state);
    	intent.setAction("change_light");
    	getBaseContext().sendBroadcast(intent);
    }
	
	/**
	 * The setters write MainActivity's statics, which onSensorChanged reads on the next sample.
	 */
	public void setThreshold(float t){
		MainActivity.shakeThreshold = t;
	}
	
	public void setCommand(String c){
		command=c;
	}
	
	public void setSoundEnabled(boolean e){
		MainActivity.soundEnabled=e;
	}

	public void setVibratorEnabled(boolean e){
		MainActivity.vibratorEnabled=e;
	}
	
	public void setShakeEnabled(boolean e){
		MainActivity.shakeOperationEnabled=e;
	}

}
