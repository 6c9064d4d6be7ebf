/*
 * Shows a transparent screen whose only job is to start the menu download through an async task
 * when ScheduleUpdateReceiver launches it.
 */
package com.fenletor.gomenu;

import android.app.Activity;
import android.os.Bundle;

import com.fenletor.gomenu.core.UpdateMenu;

public class ScheduleUpdateDummyActivity extends Activity {
	public boolean fullDownload = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        UpdateMenu.downloadMenuWithAsyncTask(this, true, false);
	}
}
