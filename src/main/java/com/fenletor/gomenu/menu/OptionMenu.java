/*
 * Builds and shows the settings popup for an Activity, with items for logging out behind a
 * password, reloading the current table, showing the volume control and switching among Chinese,
 * English and Japanese. The two-argument constructor inflates a separate PopupMenu, marks the
 * active language, wires the click handler and shows the popup immediately. The stored device
 * password is read once into checkPassword, and the logout dialog later compares what the user
 * types against that copy through GoMenuUIManager.validateLogoutInput. The context must be an
 * Activity, because the preferences, the layout inflater and the dialog all come from it.
 */
package com.fenletor.gomenu.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;

import java.util.Locale;

@SuppressLint("InlinedApi")
public class OptionMenu extends PopupMenu {
    private final static String TAG = OptionMenu.class.getSimpleName();

    /**
     * Holds the last text typed into the logout dialog; each submit overwrites it.
     */
    private String password = "";
    /**
     * Holds the expected logout password, loaded from the "goMenuConfig" preferences when the menu
     * is built, or GoMenuConfig.DEF_DEVICE_PASSWORD when none is saved.
     */
    private String checkPassword = "";
    private SeekBar brightbar;
    private ContentResolver cResolver;
    private Window window;
    private Context mContext;
    private Activity mActivity;

    private int minBrightness = 80;
    private int maxBrightness = 255 - minBrightness;
    private int brightness;

    /**
     * Only calls the superclass, so mContext and mActivity stay null; the dialog methods need the
     * two-argument constructor.
     */
    public OptionMenu(Context context) {
        super(context, null);
    }

    public OptionMenu(final Context context, View v) {
        super(context, v);
        mContext = context;

        // Throws ClassCastException if the context is not an Activity.
        mActivity = (Activity) mContext;

        SharedPreferences pref = mActivity.getSharedPreferences(
                "goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        checkPassword = pref.getString(
                GoMenuConfig.PREF_DEVICE_PASSWORD,
                GoMenuConfig.DEF_DEVICE_PASSWORD);

        final PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.option_menu, popup.getMenu());

        // Each language item is titled with that language's own name rather than a name in the
        // current locale, so users can find their language whatever locale is active.
        popup.getMenu().findItem(R.id.menu_locale_zh).setTitle(Locale.CHINESE.getDisplayName(Locale.CHINESE));
        popup.getMenu().findItem(R.id.menu_locale_en).setTitle(Locale.ENGLISH.getDisplayName(Locale.ENGLISH));
        popup.getMenu().findItem(R.id.menu_locale_ja).setTitle(Locale.JAPANESE.getDisplayName(Locale.JAPANESE));

        // mark the current locale
        String localeLanguage = Locale.getDefault().getLanguage();
        // Matches on the language code only; a default language other than these three leaves all
        // three items unchecked.
        if (localeLanguage.equals(Locale.CHINESE.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_zh).setChecked(true);
        } else if (localeLanguage.equals(Locale.ENGLISH.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_en).setChecked(true);
        } else if (localeLanguage.equals(Locale.JAPANESE.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_ja).setChecked(true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {

                    switch (item.getItemId()) {

                        case R.id.menu_logout_btn:
                            openLogoutDialog();
                            return true;
                        case R.id.menu_reload_btn:
                            openReloadDialog();
                            return true;
                        case R.id.menu_volume_btn:
                            openVolumeDialog();
                            return true;
                        case R.id.menu_locale_zh:
                            GoMenuUIManager.changeLocale(mContext, Locale.CHINESE.toString());
                            return true;
                        case R.id.menu_locale_en:
                            GoMenuUIManager.changeLocale(mContext, Locale.ENGLISH.toString());
                            return true;
                        case R.id.menu_locale_ja:
                            GoMenuUIManager.changeLocale(mContext, Locale.JAPANESE.toString());
                            return true;
                        default:
                            return onMenuItemClick(item);
                    }

                } catch (Exception e) {
                    // An exception from any action is logged, and the click is reported as
                    // unhandled by returning false.
                    Log.e(TAG, e.toString());
                }
                return false;
            }
        });

        popup.show();
    }

    public void openVolumeDialog() {
        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        // ADJUST_SAME leaves the music stream level unchanged, and FLAG_SHOW_UI makes the system
        // show its volume panel, where the user then sets the level.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

    }

    public void openReloadDialog() {

        // Table number and party size come from the "goMenuWSClient" preferences; with no saved
        // values the reload gets an empty table number and one person.
        SharedPreferences pref = mActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
        String tableNum = pref.getString("tableNum", "");
        int numOfPeople = pref.getInt("numOfPeople", 1);

        // The party size is stored as an int but passed as its decimal string, for example 4
        // becomes "4".
        GoMenuUIManager.processReload(mContext, tableNum, String.valueOf(numOfPeople), null);

    }

    public void openLogoutDialog() {
        LayoutInflater factory = LayoutInflater.from(mActivity);

        final View passwordDialogView = factory.inflate(
                R.layout.dialog_request_password, null);
        final EditText password_et = (EditText) passwordDialogView
                .findViewById(R.id.password);

        // The field starts empty: the last password entered is not shown again.

        final AlertDialog alertDialog = new AlertBuilder(mActivity)
                .setView(passwordDialogView)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            // The OK button closes the dialog by itself; the typed text is saved
                            // into password and checked against checkPassword.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                password = password_et.getText().toString();
                                GoMenuUIManager.validateLogoutInput(mContext, checkPassword, password);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        null).create();

        alertDialog.show();

        // The keyboard is requested after show() so that the password field is already on screen
        // when it opens.
        GoMenuUIManager.showSoftKeyboard(mContext, password_et);

        password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Done, Search or an Enter key-down all submit the password from the keyboard
                // without tapping OK; event can be null for IME actions, hence the null check
                // before reading it.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A keyboard submit does not go through the button, so the dialog is dismissed
                    // here, and the password is then validated the same way as for OK.
                    alertDialog.dismiss();
                    password = password_et.getText().toString();
                    GoMenuUIManager.validateLogoutInput(mContext, checkPassword, password);
                    return true;
                }
                return false;
            }
        });
    }
}
