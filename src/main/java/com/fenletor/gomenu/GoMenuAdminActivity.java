package com.fenletor.gomenu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.fenletor.gomenu.core.GoMenuConfig;

/**
 * Admin settings (behind the admin password): the goMenuConfig values the app reads but that
 * config.xml cannot set. Leaving the screen restarts the app at SplashScreen.
 */
public class GoMenuAdminActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(GoMenuConfig.PREF_NAME);
		getPreferenceManager().setSharedPreferencesMode(GoMenuConfig.PRIVATE_MODE);
		addPreferencesFromResource(R.xml.gomenu_admin_preferences);

		bindIntPreference(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE);
		bindIntPreference(GoMenuConfig.PREF_WAIT_LIMIT, GoMenuConfig.DEF_WAIT_LIMIT);
	}

	/**
	 * The code reads these keys with getInt, but EditTextPreference stores strings. The XML marks
	 * them not persistent; the value is shown from and written back to goMenuConfig as an int.
	 */
	@SuppressWarnings("deprecation")
	private void bindIntPreference(final String key, int defValue) {
		final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		EditTextPreference preference = (EditTextPreference) findPreference(key);
		preference.setText(String.valueOf(pref.getInt(key, defValue)));
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					pref.edit().putInt(key, Integer.parseInt(newValue.toString().trim())).commit();
					return true;
				} catch (NumberFormatException e) {
					Toast.makeText(GoMenuAdminActivity.this, "Please enter a number", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		GoMenuPreferenceActivity.restartApp(this);
	}
}
