/*
 * Runs the device's home screen. On creation it empties the public Downloads folder, reads the
 * device and manager passwords from the goMenuConfig preferences and resets three session flags.
 * It then either redirects to GoMenuPreferenceActivity when no server download URL is set, or
 * wires the five home buttons. New order swaps the background for an
 * ItachoOpenTableCameraFragment, and closeCamera or login swap it back. The preference, download
 * and admin buttons each open a password dialog whose OK button hands the typed text to a
 * GoMenuUIManager check; each dialog joins GoMenuUIManager's shared dialog list, which onPause
 * clears.
 */
package com.fenletor.gomenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletor.gomenu.core.AboutInfo;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.fragment.ItachoOpenTableCameraFragment;
import com.fenletor.mqtt.MQTTUIMessenger;

import java.io.File;
import java.util.List;

public class ItachoDemoHomeActivity extends FragmentActivity {
	static final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Obtained in onCreate; onStart binds its service and unsubscribes all tables, and onPause
	 * unbinds it, so binding and unbinding pair across each start/pause cycle.
	 */
	MQTTUIMessenger mMessenger;
	private Handler handler;
	/**
	 * Shared by all three password dialogs: each stores what was typed here.
	 */
	private String staffCode = "";
	private String tablenum = "";
	private String numpeople = "";
	private String password = "";
	/**
	 * Device password read from goMenuConfig in onCreate, falling back to
	 * GoMenuConfig.DEF_DEVICE_PASSWORD; it gates both download dialogs and is what login passes
	 * on.
	 */
	private String checkPassword = "";
	/**
	 * Manager password from the same preferences; only the preference dialog checks against it,
	 * while the admin dialog passes no stored password at all.
	 */
	private String managerPassword = "";
	private SharedPreferences adminPref;
	/**
	 * Created in each onResume and released in onPause, so whatever receiver it holds is
	 * registered only while the activity is in the foreground.
	 */
	private AboutInfo mAboutInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hides the status bar and lets the layout run under it, done before the content view is
		// set.
		this.getWindow().getDecorView()
			.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		GoMenuUIManager.setKeepSceenOn(this);
		setContentView(R.layout.activity_home);
		
		mMessenger = MQTTUIMessenger.getInstance(this);
		GoMenuUIManager.setScheduleUpdate(this);

		/** Delete files */
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// listFiles returns null when the directory is missing or unreadable, hence the check;
		// only top-level entries are deleted, and File.delete fails on a non-empty subdirectory,
		// leaving it in place.
		File[] delfiles = dir.listFiles();
		if (delfiles != null) {
			for (File f : delfiles)
				f.delete();
		}
		
		SharedPreferences configPref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE); 
		checkPassword = configPref.getString(GoMenuConfig.PREF_DEVICE_PASSWORD, GoMenuConfig.DEF_DEVICE_PASSWORD);
		managerPassword = configPref.getString(GoMenuConfig.PREF_MANAGER_PASSWORD, GoMenuConfig.DEF_MANAGER_PASSWORD);
		// Each flag is written back to false with its own synchronous commit, so every new home
		// screen starts with them cleared.
		configPref.edit().putBoolean(GoMenuConfig.PREF_SPECIAL_OFFER_REMIND, false).commit();
		configPref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false).commit();
		configPref.edit().putBoolean(GoMenuConfig.PREF_SURVEY_SUBMITTED, false).commit();

		adminPref = PreferenceManager.getDefaultSharedPreferences(this);
		String serverDnUrl = adminPref.getString(
				getString(R.string.pref_serverDownloadUrl),
				getString(R.string.def_serverDownloadUrl));
		// If no server address configured, go to preference page
		if (serverDnUrl.isEmpty()) {
			/** Start GoMenuPreferenceActivity */
			Intent mIntent = new Intent(getBaseContext(),
					GoMenuPreferenceActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Pending dialogs are dropped from the shared list before leaving; in this branch no
			// button listeners are set, so the home buttons stay inert.
			GoMenuUIManager.clearDialogList();
			startActivity(mIntent);
		} else {
			// Runs only when a server URL exists, removing the "initialized" key from the default
			// preferences before the buttons are wired.
			PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().remove("initialized").commit();

			findViewById(R.id.button_new_order).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openNewOrder();
						}
					});

			findViewById(R.id.button_preference).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openPreference();
						}
					});
			
			findViewById(R.id.button_menu_update).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// false asks for a menu update, true (the image button) for a menu
							// image download; the flag travels through the dialog into
							// validatePasswordAndDownload.
							openConfirmDownloadDialog(false);
						}
					});

			findViewById(R.id.button_menu_image).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openConfirmDownloadDialog(true);
						}
					});
			
			findViewById(R.id.button_admin_preference).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openAdminPreference();
						}
					});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is bound here rather than in onCreate so it matches the unbind in onPause on
		// every return to this screen.
		mMessenger.doBindService();
		mMessenger.unsubAllTables();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "HomeActivity onPause");
		// The null check and reset keep a repeated onPause from unregistering the same AboutInfo
		// twice.
		if (mAboutInfo != null) {
			mAboutInfo.unregisterReceiver();
			mAboutInfo = null;
		}
		mMessenger.doUnbindService();
		GoMenuUIManager.clearDialogList();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "HomeActivity onResume");
		super.onResume();
		// A new AboutInfo is built on every resume, replacing the one released in onPause.
		mAboutInfo = new AboutInfo(this);
		GoMenuUIManager.checkApplicationUpdate(this);

	}

	/** Override to ignore the power button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for the power key reports it as unhandled; every other key gets the
		// default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.d(TAG, "power button");
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void openNewOrder() {
		// Shows the camera container and hides the background, then replaces whatever fragment is
		// in the container with a new one tagged "camera", the tag closeCamera looks it up by.
		findViewById(R.id.camera_fragment).setVisibility(View.VISIBLE);
		findViewById(R.id.bg).setVisibility(View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.camera_fragment, new ItachoOpenTableCameraFragment(), "camera");
		ft.commit();
	}
	
	public void closeCamera() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Relies on a fragment tagged "camera" being present, so openNewOrder must have run before
		// this.
		ft.remove(getSupportFragmentManager().findFragmentByTag("camera"));
		ft.commit();
		findViewById(R.id.camera_fragment).setVisibility(View.GONE);
		findViewById(R.id.bg).setVisibility(View.VISIBLE);
	}
	
	public void login() {
		closeCamera();
		// The camera is closed first so the background is back before the login check runs with
		// the stored device password.
		GoMenuUIManager.validateLoginInput(this, checkPassword, checkPassword, "1", "0");
	}

	private void openPreference() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(
				R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) textEntryView
				.findViewById(R.id.password);
		AlertDialog.Builder builder = new AlertBuilder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The typed text is checked against managerPassword; on success
								// GoMenuUIManager opens the preference screen.
								password = password_et.getText().toString();
								GoMenuUIManager
										.validatePasswordThenOpenPref(
												ItachoDemoHomeActivity.this,
												managerPassword, password);
							}
						}).setNegativeButton(R.string.cancel, null);
		// The editor listener is attached after show because AlertDialog returns its buttons only
		// once the dialog is shown.
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Registering the dialog in the shared list lets onPause's clearDialogList cover it.
		addAlertDialog(alertDialog);
		GoMenuUIManager.showSoftKeyboard(this, password_et);
		// Search, Done, or an Enter key-down all act as pressing OK; the null check covers IME
		// actions that arrive without a KeyEvent.
		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView edit, int actionId,
					KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (keyEvent != null
								&& keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					/** Start GoMenuPreferenceActivity */
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					// Returning true consumes the action so it is not handled again after OK has
					// been clicked.
					return true;
				}
				return false;
			}
		});
	}

	private void openConfirmDownloadDialog(final boolean downloadImage) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(
				R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) textEntryView
				.findViewById(R.id.password);
		// The field starts empty: the last password typed is not shown again.
		AlertDialog.Builder builder = new AlertBuilder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The same typed text is compared with checkPassword, and
								// downloadImage chooses between menu data and menu images.
								password = password_et.getText().toString();
								GoMenuUIManager
										.validatePasswordAndDownload(
												ItachoDemoHomeActivity.this,
												checkPassword, password,
												downloadImage);

							}
						}).setNegativeButton(R.string.cancel, null);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		addAlertDialog(alertDialog);
		GoMenuUIManager.showSoftKeyboard(this, password_et);
		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView edit, int actionId,
					KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (keyEvent != null
								&& keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					/** Confirm the download */
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}

	private void openAdminPreference() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(
				R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) textEntryView
				.findViewById(R.id.password);
		AlertDialog.Builder builder = new AlertBuilder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the typed text is passed here, so the admin password it is
								// compared with comes from GoMenuUIManager itself.
								password = password_et.getText().toString();
								GoMenuUIManager.validatePasswordThenOpenAdmin(
										ItachoDemoHomeActivity.this, password);
							}
						}).setNegativeButton(R.string.cancel, null);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		addAlertDialog(alertDialog);
		GoMenuUIManager.showSoftKeyboard(this, password_et);
		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView edit, int actionId,
					KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (keyEvent != null
								&& keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					/** Open the admin preference */
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}
	
	private void disableDialogButtons(final AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	
	private void addAlertDialog(AlertDialog dialog) {
		// The list GoMenuUIManager returns is changed in place, which is how the activity and
		// onPause share it.
		List<AlertDialog> dialogList = GoMenuUIManager.getDialogList();
		dialogList.add(dialog);
	}

}
