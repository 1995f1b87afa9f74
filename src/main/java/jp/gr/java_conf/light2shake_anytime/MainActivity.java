/*
 * Main screen that owns the shared camera and the static settings, and that starts, binds and
 * stops LightService. onCreate loads the preferences, opens the camera and starts its preview, and
 * registers for the service's change_light broadcasts. In resident mode it then starts and binds
 * the service directly; otherwise it opens SubActivity with request code 2, whose result decides
 * between starting the service and finishing. When MainPreference returns with request code 1,
 * each stored preference is compared with its static copy, and changed values are pushed to the
 * running service. onDestroy stops the service and then releases the camera.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener,View.OnTouchListener {

	/**
	 * 管理変数群
	 */
	
	//static camera instance
	public static Camera camera=null;
		
	// setting variables
	public static float shakeThreshold;
	/**
	 * Filled from preferences here and in LightService.onCreate; LightService reads the sound,
	 * vibration and shake flags on each sensor sample.
	 */
	public static boolean soundEnabled;
	public static boolean vibratorEnabled;
	public static boolean touchEnabled;
	public static boolean shakeOperationEnabled;
	/**
	 * When true, the service starts without going through SubActivity; changing it in settings
	 * stops the service and reruns the SubActivity step.
	 */
	public static boolean residentEnabled;
	
	//UI variables
	Button lightButton;
	private Button endButton;
	private Button homeButton;
	private Button preferenceButton;
	private AdView adView;
	private AdRequest adRequest;
		
	//Service variables
	LightService lightService;
	/**
	 * The same intent is used to start, bind and stop the service.
	 */
	Intent serviceIntent;
	private MessageReceiver lightReceiver;
	private HomeReceiver homeReceiver;
	private IntentFilter lightFilter;
	/**
	 * Chooses between the pushon and pushoff backgrounds when the light button is pressed.
	 */
	boolean pushed = false;
	
	/**
	 * Linear scan of all running services, matching by full class name; Integer.MAX_VALUE asks for
	 * the whole list.
	 */
	private boolean isServiceRunning(String serviceClass) {
		
        ActivityManager am = ((ActivityManager)getSystemService(ACTIVITY_SERVICE));
 
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
 
        for (int i=0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(serviceClass)) {
                return true;
            }
        }
        return false;
    }
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		
		// PreferenceActivity からのコールバックか判定 
		if (requestCode == 1 ) { 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Same slider-plus-5 mapping as onCreate: a stored 12 becomes 17.
			int temp = prefs.getInt("shake", 10) + 5;
			if(temp!=MainActivity.shakeThreshold){
				try{
					// The service is called only while it runs. If that call throws, the static
					// keeps its old value, so the next return from settings tries the update
					// again.
					if(isServiceRunning(LightService.className))
						lightService.setThreshold(temp);
					MainActivity.shakeThreshold = temp;
				}catch(Exception e){e.printStackTrace();}
			}
			boolean bTemp =prefs.getBoolean("se",true);
			if(bTemp!=soundEnabled ){
				try{
					if(isServiceRunning(LightService.className))
						lightService.setSoundEnabled(bTemp);
					soundEnabled = bTemp;
				}catch(Exception e){e.printStackTrace();}
			}
			
			bTemp= prefs.getBoolean("vibrator", true);
			if(bTemp != vibratorEnabled){
				try{
					if(isServiceRunning(LightService.className))
						lightService.setVibratorEnabled(bTemp);
					vibratorEnabled =bTemp;
				}catch(Exception e){e.printStackTrace();}
			}
			
			// The touch setting only enables or disables the light button; the service is not
			// told.
			bTemp=prefs.getBoolean("touch",true);
			if(bTemp!= touchEnabled){
				try{
					lightButton.setEnabled(bTemp);
					touchEnabled =bTemp;
				}catch(Exception e){e.printStackTrace();}
			}
			
			bTemp=prefs.getBoolean("shakeope",true);
			if(bTemp!= shakeOperationEnabled){
				try{
					if(isServiceRunning(LightService.className))
						lightService.setShakeEnabled(bTemp);
					shakeOperationEnabled = bTemp;
				}catch(Exception e){e.printStackTrace();}
			}
			
			// A resident-mode change unbinds and stops the service, then repeats the SubActivity
			// step with request code 2, as a non-resident start does.
			bTemp=prefs.getBoolean("resident", false);
			if(bTemp!=residentEnabled){
				residentEnabled=bTemp;
				unbindService(serviceConnection);
				stopService(serviceIntent);
				Intent homeIntent = new Intent(this,SubActivity.class);
				startActivityForResult(homeIntent, 2);
			}
			
			

			// SubActivityからのコールバックか判定 
		}else if(requestCode ==2){
			// Result 1 starts and binds the service; any other result, including a cancel, closes
			// this activity.
			if(resultCode == 1){
				serviceIntent = new Intent(this,LightService.class);
				this.startService(serviceIntent);
				this.bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
				// The off image matches the service, which turns the flash off when it is created.
				lightButton.setBackgroundResource(R.drawable.off);
			}else{
				finish();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The light button only sends a command while the service is running.
		if (v.getId() == R.id.light ) {                // Light
			if(isServiceRunning(LightService.className)){
				lightService.setCommand("touch_light");
			}
        }else if (v.getId() == R.id.end ) {          // End
        	finish();
        }else if (v.getId() == R.id.home ){         // Home
			// Brings up the home screen while this activity and the service stay alive.
			Intent intentHome = new Intent(Intent.ACTION_MAIN);
			intentHome.addCategory(Intent.CATEGORY_HOME);
			intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intentHome);			
        }else if (v.getId() == R.id.preference){ // Preference
        	Intent intent=new Intent(this,MainPreference.class);
        	// Handled by the request code 1 branch of onActivityResult.
        	startActivityForResult(intent,1);
        }
	}
	
	/**
	 * stateHandler is given to the change_light receiver, and homeHandler to homeReceiver.
	 */
	private Handler stateHandler = new LightStateHandler(this);

	private Handler homeHandler = new HomeHandler(this);
	
    /**
     * ServiceのonBindにより呼ばれる固有のオブジェクトを生成するためのConnection
     */
	ServiceConnection serviceConnection = new LightServiceConnection(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
	// UIのセットアップ
		lightButton = (Button)findViewById(R.id.light);
		lightButton.setOnClickListener(this);
		lightButton.setOnTouchListener(this);
		
        endButton = (Button)findViewById(R.id.end);
        endButton.setOnClickListener(this);
        
        homeButton = (Button)findViewById(R.id.home);
        homeButton.setOnClickListener(this);
        
        preferenceButton=(Button)findViewById(R.id.preference);
        preferenceButton.setOnClickListener(this);
        
        // Look up the AdView as a resource and load a request.
	    adView = (AdView)this.findViewById(R.id.adView);
	    adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
        // Listens for the action LightService.broadcastState sends; it is unregistered in
        // onDestroy.
        lightReceiver = new MessageReceiver();
        lightFilter = new IntentFilter();
        lightFilter.addAction("change_light");
        registerReceiver(lightReceiver, lightFilter);
        lightReceiver.setHandler(stateHandler);
        
        homeReceiver = new HomeReceiver();
        homeReceiver.setHandler(homeHandler);
        
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		shakeThreshold = prefs.getInt("shake", 10) + 5;
		soundEnabled = prefs.getBoolean("se",true);
		vibratorEnabled = prefs.getBoolean("vibrator",true);
		touchEnabled = prefs.getBoolean("touch", true);
		shakeOperationEnabled = prefs.getBoolean("shakeope",true);
		residentEnabled = prefs.getBoolean("resident",false);
		
		lightButton.setEnabled(touchEnabled);
		
    	// The camera is opened before the service can start, because LightService.onCreate reads
    	// MainActivity.camera.
    	camera= Camera.open();
    	camera.startPreview();
    	serviceIntent=new Intent(this,LightService.class);
    	// In resident mode the service starts only if it is not already running, and is bound
    	// either way. Otherwise SubActivity decides through request code 2.
    	if(residentEnabled){
    		if(!isServiceRunning(LightService.className)){
    			this.startService(serviceIntent);
    		} 			
    		this.bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
    	}else{
    		Intent homeIntent = new Intent(this,SubActivity.class);
			startActivityForResult(homeIntent, 2);
    	}
	}
	
    @Override
    public void onDestroy(){
    	// Unbinds and stops the service only when it is running.
    	if(isServiceRunning(LightService.className)){
    		unbindService(serviceConnection);
			stopService(serviceIntent);
    	}
    	unregisterReceiver(lightReceiver);
    	// The camera is released after the service has been stopped, and the field is nulled so
    	// the released object is not reused.
    	camera.stopPreview();
    	camera.release();
    	camera=null;
        super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onStart() {
		// Each start sends one screen-view hit named MainActivity through the application's shared
		// tracker.
		super.onStart();
	    // Get tracker.
	    Tracker t = ((AnalyticsApplication) getApplication()).getTracker();
	    // Set screen name.
	    t.setScreenName("MainActivity");
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

    @Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The pressed image changes only on touch down and only while the service runs. Returning
		// false lets the click still reach onClick.
		if(v.getId()==R.id.light){
			if(isServiceRunning(LightService.className)){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
						if(pushed){
							lightButton.setBackgroundResource(R.drawable.pushon);
						}else{
							lightButton.setBackgroundResource(R.drawable.pushoff);
						}
				}
				
			}
		}
		return false;
	}    
}
