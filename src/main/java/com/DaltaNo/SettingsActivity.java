/*
 * Shows the preferences from R.xml.preferences and checks the default save path before the
 * framework stores it. The activity result starts as canceled and becomes OK when any change goes
 * through the listener, including a change that is then rejected. An existing path must be a
 * directory, and a missing path is created with mkdirs. On success the summary shows the new
 * value, and returning true lets the framework save it. Returning false keeps the old value.
 */
package com.DaltaNo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.DaltaNo.util.MyUtils;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
	private static String TAG = "SettingsActivity";
	
	SettingsActivity mThis = null;
    SharedPreferences myPrefs=null;

    private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean bRet = true;
			
			// Set before validation runs, so even a rejected path reports RESULT_OK to the caller.
			mThis.setResult(RESULT_OK);
			// A compareTo result of 0 means the keys are equal. Any other key passes through with
			// true.
			if(preference.getKey().compareTo("pref_default_save_path_key") == 0) {
				String sPath = newValue.toString();
				boolean bValid = true;
				File file = new File(sPath);
				// For example, an existing directory "/sdcard/Movies" is accepted, while an
				// existing regular file at that path shows a toast and is rejected.
				if(file.exists()){
					if (!file.isDirectory()) {
						bValid = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
					}
					// The trailing slash goes only on the local copy. The summary and the saved
					// value use newValue as entered.
					if (!sPath.endsWith("/")) {
						sPath+="/";
					}
				}else{
					if (!sPath.endsWith("/")) {
						sPath+="/";
					}
					file = new File(sPath);
					// Inside this branch the path did not exist, so a false from mkdirs means the
					// directories could not be created.
					if (file.mkdirs() == false) {
						bValid = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
					}
				}
				if (bValid) {
					preference.setSummary(newValue.toString());
				}
				else 
					bRet = false;
			}
			return bRet;
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		
		addPreferencesFromResource(R.xml.preferences);

        myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Preference prefSavePath = findPreference("pref_default_save_path_key");
        prefSavePath.setOnPreferenceChangeListener(mOnPrefChangeListener);
        // Shows the stored path, or MyUtils' default when nothing has been saved yet.
        prefSavePath.setSummary(myPrefs.getString("pref_default_save_path_key", MyUtils.getDefaultSavePath(this)));
        
		// The caller sees RESULT_CANCELED unless the listener runs.
		mThis.setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
