package com.fenletor.gomenu;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Table-number setting (R.string.pref_tableNo) for the Moumouclub flavour. Leaving the screen
 * restarts the app at SplashScreen.
 */
public class MMCTablePreferenceActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mmc_table_preferences);
	}

	@Override
	public void onBackPressed() {
		GoMenuPreferenceActivity.restartApp(this);
	}
}
