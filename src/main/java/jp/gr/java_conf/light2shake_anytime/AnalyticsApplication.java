/*
 * Lazily creates one analytics Tracker on the first getTracker call and returns that cached
 * instance afterwards; synchronization keeps concurrent first calls from creating two.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

	Tracker tracker;
	
	synchronized Tracker getTracker() {
	    if (tracker == null) {
	        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
	    }
	 
	    return tracker;
	}
}
