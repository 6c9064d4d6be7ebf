package com.fenletor.gomenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * Staff settings (behind the manager password): the default-preference keys R.string.pref_*
 * read by SplashScreen, HomeActivity, GoMenuConfig and PointsoftWSClient. Leaving the screen
 * restarts the app at SplashScreen so the new settings are applied.
 */
public class GoMenuPreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gomenu_preferences);

		// PointsoftWSClient parses this value with Integer.parseInt, so only whole numbers are kept.
		findPreference(getString(R.string.settings_gomenu)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					Integer.parseInt(newValue.toString());
					return true;
				} catch (NumberFormatException e) {
					Toast.makeText(GoMenuPreferenceActivity.this, "Please enter a number", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		restartApp(this);
	}

	/**
	 * Goes back to the app's start, as UpdateMenu does after a download.
	 */
	static void restartApp(Activity activity) {
		Intent intent = new Intent(activity, SplashScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.finish();
		activity.startActivity(intent);
	}
}
