/*
 * Runs the home screen of a full-screen, always-on device. On creation it empties the public
 * Downloads folder, loads the device and manager passwords and clears three per-session flags. If
 * no server download URL is set, it hands off to the preference screen instead of wiring its
 * buttons. Each button, or the digit keys 1 to 6, opens a sign-in or password dialog whose
 * positive button passes the typed text and, for most dialogs, the matching stored password to
 * GoMenuUIManager, which checks it and takes the next step. Most dialogs are also added to
 * GoMenuUIManager's dialog list, which onPause clears.
 */
package com.fenletor.gomenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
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
import com.fenletor.mqtt.MQTTUIMessenger;

import java.io.File;

@SuppressLint("NewApi")
public class HomeActivity extends FragmentActivity {
    /**
     * Log tag for this screen, the simple class name.
     */
    static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Default shared preferences, assigned in onCreate and read there for the server download URL.
     */
    private SharedPreferences adminPref;
    /**
     * Staff code from the last sign-in attempt; it is never written back into the dialog.
     */
    private String staffCode = "";
	/**
	 * Table number and head count from the last sign-in attempt, kept for the activity's life and
	 * written into the next sign-in dialog.
	 */
	private String tablenum = "";
	private String numpeople = "";
		
	/**
	 * Text most recently typed in any password dialog; each positive button overwrites it just
	 * before validation.
	 */
	private String password = "";
	/**
	 * Device password, checked by the sign-in and download dialogs. It is read once in onCreate,
	 * so later changes are not seen until the activity is recreated.
	 */
	private String checkPassword = "";
	/**
	 * Manager password, checked by the preference and reset dialogs.
	 */
	private String managerPassword = "";

	/**
	 * Non-null only between onResume and onPause, where its receiver is unregistered before the
	 * reference is dropped.
	 */
	private AboutInfo mAboutInfo = null;
	
    private Handler handler;

    /**
     * Shared messenger instance, fetched in onCreate; onStart binds it and onPause unbinds it.
     */
    MQTTUIMessenger mMessenger;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Hides the status bar and lets the layout extend under it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
		GoMenuUIManager.setKeepSceenOn(this);
		setContentView(R.layout.activity_home);

        // The messenger must be fetched before the early return below, because onStart and onPause
        // use it even when the buttons are never wired.
        mMessenger = MQTTUIMessenger.getInstance(this);
        GoMenuUIManager.setScheduleUpdate(this);
        GoMenuUIManager.setScheduleReboot(this);

		// clean up downloaded files
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// listFiles returns null when the folder is missing or unreadable, hence the check. Only
		// direct entries are deleted, and a non-empty subfolder stays because File.delete fails on
		// it, with the result ignored.
		File[] files = dir.listFiles();
		if (null != files) 
			for (File file : files)
				file.delete();

		// Read the passwords and reset the per-session flags
		SharedPreferences pref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		checkPassword = pref.getString(GoMenuConfig.PREF_DEVICE_PASSWORD, GoMenuConfig.DEF_DEVICE_PASSWORD);
		managerPassword = pref.getString(GoMenuConfig.PREF_MANAGER_PASSWORD, GoMenuConfig.DEF_MANAGER_PASSWORD);
        // Each flag is written through its own editor and committed synchronously before the
        // screen is built.
        pref.edit().putBoolean(GoMenuConfig.PREF_SPECIAL_OFFER_REMIND, false).commit();
        pref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false).commit();
        pref.edit().putBoolean(GoMenuConfig.PREF_SURVEY_SUBMITTED, false).commit();

		adminPref = PreferenceManager.getDefaultSharedPreferences(this);

		String serverDownloadUrl = adminPref.getString(getString(R.string.pref_serverDownloadUrl), getString(R.string.def_serverDownloadUrl));
		// An empty URL means the device is not set up. The preference screen is opened and
		// onCreate returns, so none of the buttons below get listeners and the "initialized" key
		// is not removed.
		if (serverDownloadUrl.isEmpty()) {
			Intent it = new Intent(getBaseContext(), GoMenuPreferenceActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GoMenuUIManager.clearDialogList();
			startActivity(it);
			return;
		}
		// This is the same default preference file as adminPref.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().remove("initialized").commit();
        findViewById(R.id.button_new_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewOrder();
            }
        });
        findViewById(R.id.button_preference).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPreference();
            }
        });
		findViewById(R.id.button_menu_update).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openConfirmDownloadDialog(false);
            }
		});
		findViewById(R.id.button_menu_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openConfirmDownloadDialog(true);
			}
		});
        findViewById(R.id.button_admin_preference).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAdminPreference();
            }
        });
        // matches compares the whole string against the pattern, so the change-table button and
        // its key only appear when autoLogin is exactly "-2".
        if (BuildConfig.autoLogin.matches("-2")) {
            findViewById(R.id.button_change_table).setVisibility(View.VISIBLE);
            findViewById(R.id.button_change_table).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openChangeTableDialog();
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
        // Binding comes before unsubAllTables so the unsubscribe goes through the bound service.
        mMessenger.doBindService();
        mMessenger.unsubAllTables();
	}

    protected void onPause() {
        Log.d(TAG, "HomeActivity onPause");
        if (mAboutInfo != null) {
            mAboutInfo.unregisterReceiver();
            mAboutInfo = null;
        }
        mMessenger.doUnbindService();
        // Dropping the dialog list here keeps dialogs opened on this screen from being held once
        // it loses focus.
        GoMenuUIManager.clearDialogList();
		super.onPause();
	}

    @Override
    protected void onResume() {
        Log.d(TAG, "HomeActivity onResume");
        super.onResume();
        mAboutInfo = new AboutInfo(this);
        GoMenuUIManager.checkApplicationUpdate(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps a hardware keypad to the buttons: 1 new order, 2 menu update, 3 image download, 4
		// change table (only in the "-2" build), 5 preferences and 6 admin preferences. Each key
		// fires the button's click listener. The power key is only logged. Handled keys return
		// false; other keys go to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_1:
				findViewById(R.id.button_new_order).performClick();
				break;
			case KeyEvent.KEYCODE_2:
				findViewById(R.id.button_menu_update).performClick();
				break;
			case KeyEvent.KEYCODE_3:
				findViewById(R.id.button_menu_image).performClick();
				break;
            case KeyEvent.KEYCODE_4:
                if (BuildConfig.autoLogin.matches("-2")) {
                    findViewById(R.id.button_change_table).performClick();
                }
                break;
			case KeyEvent.KEYCODE_5:
                findViewById(R.id.button_preference).performClick();
				break;
			case KeyEvent.KEYCODE_6:
                findViewById(R.id.button_admin_preference).performClick();
				break;
			case KeyEvent.KEYCODE_POWER:
				Log.d(TAG, "power button");
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return false;
	}

    private void openNewOrder() {
        // autoLogin selects the flow. "-1" opens the sign-in dialog. "-2" logs in with the table
        // number saved in preferences, for example "7" if that was stored. Any other value logs in
        // with table "-1".
        if (!BuildConfig.autoLogin.matches("-1")) {
            String tableNo = "-1";
            if (BuildConfig.autoLogin.matches("-2")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                tableNo = pref.getString(getString(R.string.pref_tableNo), getString(R.string.def_tableNo));
            }
            // The head count is always "1" on this path.
            GoMenuUIManager.processLogin(this, tableNo, "1", null);
        } else {
            newOrderDialog();
        }
    }

    /**
     * The table and head count fields are prefilled with the last values entered, so a rejected
     * sign-in keeps what was typed. The staff code, checked against the device password, starts
     * empty.
     */
    private void newOrderDialog() {
        // Inflating with a null parent is fine here, because the dialog supplies the container.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_table, null);
        final EditText staffcode_et = (EditText) view.findViewById(R.id.staffcode);
        final EditText tablenum_et = (EditText) view.findViewById(R.id.tablenum);
        final EditText numpeople_et = (EditText) view.findViewById(R.id.numpeople);
        tablenum_et.setText(tablenum);
        numpeople_et.setText(numpeople);

        SharedPreferences pref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);

        final AlertDialog dialog = new AlertBuilder(this)
                .setView(view)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        staffCode = staffcode_et.getText().toString();
                        tablenum = tablenum_et.getText().toString();
                        numpeople = numpeople_et.getText().toString();

                        // The fields are copied into the activity before validation, so a rejected
                        // attempt reopens with the same table and head count.
                        GoMenuUIManager.validateLoginInput(HomeActivity.this, checkPassword, staffCode, tablenum, numpeople);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();
        // Registered so that onPause can clear it with the rest.
        addAlertDialog(dialog);
        // Focus and keyboard go to the staff code field, the first one to fill.
        GoMenuUIManager.showSoftKeyboard(this, staffcode_et);

        // Pressing Enter on the last field submits the form. Because && binds tighter than ||, the
        // Enter-key test applies only to the raw key event branch. IME_ACTION_DONE or SEARCH
        // submits whatever the event is.
        numpeople_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // performClick runs the sign-in listener above, and the AlertDialog then
                    // dismisses itself as it does for any default button.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

	/**
	 * This dialog is checked against the manager password. Its field starts empty.
	 */
	private void openPreference() {
	    View view = LayoutInflater.from(this).inflate(R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) view.findViewById(R.id.password);
		final AlertDialog dialog = new AlertBuilder(this)
				.setView(view)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						password = password_et.getText().toString();
						// Only the manager password opens the preferences.
						GoMenuUIManager.validatePasswordThenOpenPref(HomeActivity.this, managerPassword, password);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
		dialog.show();
        addAlertDialog(dialog);

		GoMenuUIManager.showSoftKeyboard(this, password_et);

		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
					(actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
					(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * This dialog is checked against the device password, and its field starts empty.
	 * downloadImage chooses between image download and menu download.
	 */
	private void openConfirmDownloadDialog(final boolean downloadImage) {

		// ask for password
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) view.findViewById(R.id.password);
		final AlertDialog dialog = new AlertBuilder(this).setView(view)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						password = password_et.getText().toString();
						// downloadImage is passed on unchanged, so the true or false picked by the
						// button reaches the download step.
						GoMenuUIManager.validatePasswordAndDownload(HomeActivity.this, checkPassword, password, downloadImage);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
		dialog.show();
        addAlertDialog(dialog);

		GoMenuUIManager.showSoftKeyboard(this, password_et);

		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
					(actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN) && 
					(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Asks for the manager password before a reset. This dialog is not added to the dialog list,
	 * so onPause does not clear it.
	 */
	private void openConfirmResetDialog() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_request_password, null);
		final EditText password_et = (EditText) view.findViewById(R.id.password);

        String repeatPassword = checkPassword + checkPassword + checkPassword;

		final AlertDialog dialog = new AlertBuilder(this).setView(view)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						password = password_et.getText().toString();
						GoMenuUIManager.validatePasswordAndReset(HomeActivity.this, managerPassword, password);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
		dialog.show();

		GoMenuUIManager.showSoftKeyboard(this, password_et);

		password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
					(actionId == EditorInfo.IME_ACTION_DONE) ||
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN) && 
					(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					// The positive button is disabled after the Enter path has submitted once, so
					// a repeated Enter cannot trigger a second reset.
					disableDialogButtons(dialog);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Asks for the admin password. Only the typed text is passed on, so the comparison value is
	 * chosen inside validatePasswordThenOpenAdmin.
	 */
	private void openAdminPreference() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_request_password, null);
        final EditText password_et = (EditText) view.findViewById(R.id.password);
        final AlertDialog dialog = new AlertBuilder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        password = password_et.getText().toString();
                        GoMenuUIManager.validatePasswordThenOpenAdmin(HomeActivity.this, password);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();
        addAlertDialog(dialog);

        GoMenuUIManager.showSoftKeyboard(this, password_et);

        password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }
	
	/**
	 * Only the positive button is disabled; cancel stays usable.
	 */
	private void disableDialogButtons(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // Set disable when first click
	}

	private void addAlertDialog(AlertDialog alertDialog) {
        // The list is static state in GoMenuUIManager, shared with other screens and emptied by
        // clearDialogList.
        GoMenuUIManager.getDialogList().add(alertDialog);
    }

	/**
	 * Opens the table-change screen after a device-password check. Like the reset dialog, it is
	 * not added to the dialog list.
	 */
	private void openChangeTableDialog() {
        SharedPreferences pref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		// This local variable hides the field and reads the preference afresh, so a password
		// changed since onCreate is honoured here.
		final String checkPassword = pref.getString(GoMenuConfig.PREF_DEVICE_PASSWORD, GoMenuConfig.DEF_DEVICE_PASSWORD);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_request_password, null);
        final EditText password_et = (EditText) view.findViewById(R.id.password);
        final AlertDialog dialog = new AlertBuilder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        password = password_et.getText().toString();
                        GoMenuUIManager.validatePasswordThenOpenTablePref(HomeActivity.this, checkPassword, password);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        dialog.show();

        GoMenuUIManager.showSoftKeyboard(this, password_et);

        password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
