/*
 * Shows the locked screen for a seated table: one advert, a timed rotation of several, or a stub
 * image when there are none. A side drawer offers language switching, the volume panel, reloading
 * the order and a logout behind the device password. The table number is read once in onCreate and
 * chooses the MQTT topic subscribed in onResume. onPause unbinds the messenger and releases the
 * option-menu overlay that onResume creates. Adverts load from the local images folder when the
 * file is there, and otherwise from the server download URL.
 */
package com.fenletor.gomenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.beacon.BeaconHelper;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.ImageHelper;
import com.fenletor.gomenu.core.OptionMenuOverlayInfo;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.UpdateMenu;
import com.fenletor.mqtt.MQTTUIMessenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class LockActivity extends FragmentActivity {

    /**
     * Index of the next advert to show; it wraps to 0 after the last one.
     */
    int advertPos = 0;
    /**
     * Created only when there are two or more adverts, so onDestroy has to check it for null.
     */
    Handler advertHandler;
    /**
     * Table number stored by the web-service client, or "" when none is stored.
     */
    String tableNum;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerString;

    /**
     * Non-null only between onResume and onPause.
     */
    private OptionMenuOverlayInfo mOptionMenuOverlayInfo = null;
    /**
     * Last text typed in the logout dialog.
     */
    private String password = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        GoMenuUIManager.setKeepSceenOn(this);
        setContentView(R.layout.activity_lock);

        mDrawerString = getResources().getStringArray(R.array.lock_drawer_array);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);

        // The drawer items come straight from the string array, so their order fixes the positions
        // handled in DrawerItemClickListener.
        mDrawerList.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, mDrawerString));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        SharedPreferences configPref = getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
        tableNum = configPref.getString("tableNum", "");
        initPromotion();
    }

    @Override
    protected void onPause() {
        if (mOptionMenuOverlayInfo != null) {
            mOptionMenuOverlayInfo.unregisterReceiver();
            mOptionMenuOverlayInfo = null;
        }
        MQTTUIMessenger.getInstance(this).doUnbindService();
        super.onPause();
    }

    /**
     * The advert rotation reposts itself, so it is removed here, or it would run on for the
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (advertHandler != null) {
            advertHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MQTTUIMessenger.getInstance(this).doBindService();
        // For table "12" the topic is "wo/gm/table/12/". An empty tableNum gives "wo/gm/table//".
        MQTTUIMessenger.getInstance(this).subscribeToBroker(new String[]{"wo/gm/table/" + tableNum + "/"});
        // Drops subscriptions for tables other than the ones still in use, after this table's
        // topic has been added.
        MQTTUIMessenger.getInstance(this).unsubUnusedTables();
        mOptionMenuOverlayInfo = new OptionMenuOverlayInfo(this);

        // Resets the beacon helper's dialog token list each time the lock screen comes to the
        // front.
        BeaconHelper.instance.resetDialogTokenList();
    }

    private void initPromotion() {
        final ImageHelper imageHelper = ImageHelper.getInstance(this);
        SharedPreferences pref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        // Base URL that a relative advert path is appended to when no local copy exists.
        final String url = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
        final ArrayList<String> advertUrl = UpdateMenu.getAdvertImages();

        final ImageView mImageView = (ImageView) findViewById(R.id.lock_advert);

        if (advertUrl.isEmpty()) {
            mImageView.setImageResource(R.drawable.ic_stub);
        } else if (advertUrl.size() == 1) {
            // The local name is the part after the last '/'. For "adverts/a.jpg" this is
            // LOCAL_IMAGES_DIR/a.jpg; a path with no '/' is used whole, since lastIndexOf gives -1
            // and the substring starts at 0.
            String localUrl = Uri.fromFile(new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + advertUrl.get(0).substring(advertUrl.get(0).lastIndexOf('/') + 1))).toString();
            String filename = localUrl.substring(localUrl.indexOf("://") + "://".length());
            File imageFile = new File(filename);
            if (imageFile.exists()) {
                imageHelper.loadImage(localUrl, mImageView);
            } else {
                // The remote address is the base URL followed by the advert entry as listed, with
                // no separator added.
                imageHelper.loadImage(url + advertUrl.get(0), mImageView);
            }
        } else {
            // rotate through the adverts every 10 seconds
            advertHandler = new Handler();
            // The first run is immediate, and each run posts itself again 10000 ms later, until
            // onDestroy removes it. With 3 adverts the order is 0, 1, 2, 0.
            new Runnable() {
                @Override
                public void run() {
                    String localUrl = Uri.fromFile(new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + advertUrl.get(advertPos).substring(advertUrl.get(advertPos).lastIndexOf('/') + 1))).toString();
                    String filename = localUrl.substring(localUrl.indexOf("://") + "://".length());
                    File imageFile = new File(filename);
                    if (imageFile.exists()) {
                        imageHelper.loadImage(localUrl, mImageView);
                    } else {
                        imageHelper.loadImage(url + advertUrl.get(advertPos), mImageView);
                    }
                    advertPos++;
                    if (advertPos >= advertUrl.size()) {
                        advertPos = 0;
                    }
                    // The delay is in milliseconds. The runnable reposts itself on the handler
                    // created on the UI thread, so each later load also runs there.
                    advertHandler.postDelayed(this, 10000);
                }
            }.run();
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // These positions must follow the order of R.array.lock_drawer_array.
            if (position == 0) {
                GoMenuUIManager.changeLocale(LockActivity.this, Locale.CHINESE.toString());
            } else if (position == 1) {
                GoMenuUIManager.changeLocale(LockActivity.this, Locale.ENGLISH.toString());
            } else if (position == 2) {
                // ADJUST_SAME with FLAG_SHOW_UI brings up the system volume panel without changing
                // the music volume.
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                // Only this item closes the drawer itself. The other items leave that to the
                // screen they open or change.
                mDrawerLayout.closeDrawers();
            } else if (position == 3) {
                SharedPreferences configPref = getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
                final String tableNum = configPref.getString("tableNum", "");
                // The head count falls back to 1 when none is stored.
                final int numOfPeople = configPref.getInt("numOfPeople", 1 );
                // Reloads the order for the same table and head count that are already stored.
                GoMenuUIManager.processReload(LockActivity.this, tableNum, String.valueOf(numOfPeople), null);
            } else if (position == 4) {
                SharedPreferences pref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
                // The device password is read at click time, so the current stored value is used.
                final String checkPassword = pref.getString(GoMenuConfig.PREF_DEVICE_PASSWORD, GoMenuConfig.DEF_DEVICE_PASSWORD);
                View view1 = LayoutInflater.from(LockActivity.this).inflate(R.layout.dialog_request_password, null);
                final EditText password_et = (EditText) view1.findViewById(R.id.password);
                final AlertDialog alertDialog = new AlertBuilder(LockActivity.this)
                        .setView(view1)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                password = password_et.getText().toString();
                                GoMenuUIManager.validateLogoutInput(LockActivity.this, checkPassword, password);
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .create();
                alertDialog.show();
                GoMenuUIManager.showSoftKeyboard(LockActivity.this, password_et);

                password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                                (actionId == EditorInfo.IME_ACTION_DONE) ||
                                (event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                            // The Enter path dismisses the dialog and validates directly, without
                            // going through the positive button, so the same check runs either
                            // way.
                            alertDialog.dismiss();
                            password = password_et.getText().toString();
                            GoMenuUIManager.validateLogoutInput(LockActivity.this, checkPassword, password);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }
}
