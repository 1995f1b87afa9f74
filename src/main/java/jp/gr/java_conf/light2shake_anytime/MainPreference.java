/*
 * Shows the settings from preference_list inside a custom layout with a back_home button;
 * MainActivity opens it with request code 1 and rereads the stored values on return.
 */
package jp.gr.java_conf.light2shake_anytime;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Button;

public class MainPreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_main);
		addPreferencesFromResource(R.xml.preference_list);
		
        ((Button)findViewById(R.id.back_home)).setOnClickListener(new FinishClickListener(this));
	}
	
}
