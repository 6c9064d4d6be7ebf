/*
 * Drives the tablet app inside Robolectric against a local ShopServer and checks what the device
 * shows and does: the status bar fed by battery and Wi-Fi broadcasts, the table number written to
 * and cleared from a WebGo content provider on login and logout, the encrypted member QR dialog,
 * the service's Wi-Fi keep-alive alarm, and the Wi-Fi picker list. setUp starts the shop for each
 * test, and tearDown ends the app process and then stops the shop. The helpers set platform state
 * through shadows (sticky battery and network broadcasts, scan results) and then call AppHost.run
 * so that receivers and background work deliver it before any assertion. settled and awaitDialog
 * poll against deadlines because the app finishes its work asynchronously.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletor.gomenu.core.Crypto;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.network.NetworkHelper;
import com.fenletor.gomenu.network.WifiScanReceiver;
import com.fenletor.gomenu.network.wifi.WifiConnectorDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import shopserver.ShopServer;

/** Jobs 8-11: status bar, table number to WebGo, member QR link, Wi-Fi keep-alive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostReceivers.RegisteringContext.class, HostReceivers.RegisteredReceiver.class})
public class DeviceJobsTest {
    // The shop the app talks to. A test that stops it must start a new one, because tearDown stops
    // whatever instance this field holds.
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        // Each screen has its own Context, as on Android (receivers registered by a screen get it).
        System.setProperty("robolectric.createActivityContexts", "true");
        shop = AppHost.startShop();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
        shop.stop();
    }

    @Test
    public void statusBarShowsBatteryWifiShopTableAndVersion() throws Exception {
        // home() returns only once the update-check progress dialog has closed, so the views read
        // below belong to a settled Home screen.
        Activity home = home();
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        // RSSI -50 with signal level 1f (100 percent) is expected to give the fullest signal icon.
        // Later, -90 with 0f gives the empty one.
        wifi(true, -50, 1f);
        assertEquals("80%", text(home, R.id.battery_level));
        assertEquals(80, ((ProgressBar) home.findViewById(R.id.battery_progressbar)).getProgress());
        assertEquals(home.getString(R.string.battery_charging), text(home, R.id.battery_charge));
        assertEquals("\"ShopWiFi\"", text(home, R.id.ssid));
        // Channel 6 is the 2.4 GHz channel for 2437 MHz. That is the frequency of the ShopWiFi
        // scan result that wifi() sets with the connection's BSSID.
        assertEquals(home.getString(R.string.channel_label) + " 6", text(home, R.id.channel));
        assertEquals(R.drawable.stat_sys_wifi_signal_4, signalIcon(home));
        String ip = NetworkHelper.getLocalIpAddress();
        assertEquals(ip == null ? "" : ip.substring(ip.lastIndexOf('.') + 1), text(home, R.id.ipAddress));
        assertEquals("DEMO01", text(home, R.id.shopCode));
        assertEquals("1.8.32\nUCR\nGKK", text(home, R.id.appVersion));

        // No WebGo app on this tablet: the table number write finds no provider and login goes on.
        Activity menu = AppHost.openTable(home, "12", 3);
        // Lets the login's posted work finish before the menu screen's fields are read.
        AppHost.run(300);
        assertEquals("12", text(menu, R.id.tableNumber));
        assertEquals("3", text(menu, R.id.numOfPeople));
        // The menu screen repeats Home's shop code and version. They are joined with a space so
        // one assertion checks both.
        assertEquals("DEMO01 1.8.32\nUCR\nGKK", text(menu, R.id.shopCode) + " " + text(menu, R.id.appVersion));
        assertEquals("80%", text(menu, R.id.battery_level));
        assertEquals("\"ShopWiFi\"", text(menu, R.id.ssid));
        // A FULL status shows the charged text. The DISCHARGING broadcast after it hides the
        // charge label altogether.
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(menu.getString(R.string.battery_charged), text(menu, R.id.battery_charge));
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("45%", text(menu, R.id.battery_level));
        assertEquals(View.GONE, menu.findViewById(R.id.battery_charge).getVisibility());
        wifi(true, -90, 0f);
        assertEquals(R.drawable.stat_sys_wifi_signal_0, signalIcon(menu));

        // With Wi-Fi disconnected, each of the four Wi-Fi views is expected to be hidden, not just
        // emptied.
        wifi(false, -90, 0f);
        for (int id : new int[] {R.id.wifiConnected, R.id.ssid, R.id.ipAddress, R.id.channel}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
    }

    @Test
    public void loginWritesTheTableToWebGoAndLogoutClearsIt() throws Exception {
        // Registers a fake provider under the WebGo authority. Its rows map receives the app's
        // writes, and its calls list records each operation in order.
        WebGoProvider webGo = Robolectric.setupContentProvider(WebGoProvider.class, "com.fenletor.WebGoProvider");
        webGo.rows.put("KEY_TABLE_NUM", "5"); // left by an earlier session
        Activity menu = AppHost.openTable(home(), "12", 2);
        assertEquals("12", webGo.rows.get("KEY_TABLE_NUM"));
        // An insert followed by an update, with the value ending as 12 over the stale 5.
        assertEquals(List.of("insert", "update"), webGo.calls);

        // A wrong password starts no screen and shows the invalid-password dialog, and the
        // provider row is left as it was.
        assertNull(logout(menu, "4321"));
        assertEquals(menu.getString(R.string.invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("12", webGo.rows.get("KEY_TABLE_NUM"));

        // The right password returns to Home once its progress dialog closes and removes the row.
        // A later login writes the new table again.
        Activity home = settled(logout(menu, "1234"));
        assertTrue(home instanceof HomeActivity);
        assertFalse(webGo.rows.containsKey("KEY_TABLE_NUM"));
        AppHost.openTable(home, "7", 4);
        assertEquals("7", webGo.rows.get("KEY_TABLE_NUM"));
    }

    @Test
    public void memberLinkShowsTheEncryptedTableQrAndRetryMakesANewOne() throws Exception {
        Activity menu = AppHost.openTable(home(), "12", 2);
        Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER");
        String lang = Locale.getDefault().getLanguage();
        List<String> seen = new ArrayList<>();

        // Nothing in the present screens calls it; called here as its member button would.
        GoMenuUIManager.openLinkMobile(menu);
        String title = menu.getString(R.string.member_link_mobile);
        // Passing null as previous accepts the first showing dialog that has the member-link
        // title.
        AlertDialog dialog = awaitDialog(null, title);
        // Round 0 checks that the retry button produces a different QR with the same fields. Round
        // 1 stops the shop before retrying, so the retry ends in the error dialog instead.
        for (int round = 0; round < 2; round++) {
            String qr = decodeQr(dialog);
            // The QR text is the Base64 ciphertext, so the plain shop code must not appear in it.
            assertFalse(qr, qr.contains("DEMO01"));
            // The decrypted body is split on underscores into shop code, table number, a
            // millisecond timestamp and the language.
            String[] body = crypto.decryptFromBase64(qr.getBytes()).split("_");
            assertEquals("DEMO01", body[0]);
            assertEquals("12", body[1]);
            // The timestamp must be within one minute of the test's clock.
            assertTrue(Math.abs(Long.parseLong(body[2]) - System.currentTimeMillis()) < 60000);
            assertEquals(lang, body[3]);
            // Each QR must differ from every earlier one in this test.
            assertFalse(seen.contains(qr));
            seen.add(qr);
            if (round == 1) {
                shop.stop(); // the shop's service is out of reach for a moment
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Retry dismisses the current dialog before the next one is shown.
            assertFalse(dialog.isShowing());
            dialog = awaitDialog(dialog, round == 0 ? title : menu.getString(R.string.dialog_title_error));
        }
        // The error dialog carries no QR view.
        assertNull(dialog.findViewById(R.id.memberLinkQRcode));
        // Starts a new shop so that tearDown has a running instance to stop.
        shop = AppHost.startShop();
    }

    @Test
    public void goMenuServiceKeepsWifiAliveOnTheConfiguredInterval() throws Exception {
        home();
        // Starting Home also starts GoMenuService, which AppHost records by class.
        assertNotNull(AppHost.services.get(GoMenuService.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        // Only alarms whose PendingIntent carries the Wi-Fi scan action count, and exactly one
        // must be pending in each round.
        List<ShadowAlarmManager.ScheduledAlarm> scans = scanAlarms(alarms);
        for (int round = 0; round < 2; round++) {
            assertEquals(1, scans.size());
            long fired = System.currentTimeMillis();
            // Firing the alarm runs one keep-alive check, which is expected to schedule the next
            // check.
            alarms.fireAlarm(scans.get(0));
            AppHost.run(200);
            scans = scanAlarms(alarms);
            long due = scans.get(0).getTriggerAtMs(); // schedulePingInterval 15 s in config.xml
            // The next due time must lie between the fire time plus 15 s and now plus 15 s, which
            // allows for the time run() took. For example, fired at T with 250 ms spent running,
            // due must fall within T+15000 to T+15250.
            assertTrue(due >= fired + 15000 && due <= System.currentTimeMillis() + 15000);
            assertEquals(AlarmManager.RTC_WAKEUP, scans.get(0).getType());
        }

        // Wi-Fi switched off: the supplicant ping fails and the platform refuses to reassociate;
        // the checks go on.
        wifiManager().setWifiEnabled(false);
        // Fires the most recently scheduled check, this time with Wi-Fi off.
        alarms.fireAlarm(scans.get(0));
        AppHost.run(200);
        // A new check is still scheduled after the failure.
        assertEquals(1, scanAlarms(alarms).size());
    }

    @Test
    public void wifiListShowsNewScanResultsAndATapHandsOverTheNetworkShown() throws Exception {
        // A bare Activity hosts the dialog, so no app screen or receiver sits behind it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WifiConnectorDialog.getInstance(screen).show();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        ScanResult shopWifi = ShadowScanResult.newInstance("ShopWiFi", "02:00:00:00:06:01", "[WPA2]", -50, 2437);
        scanned(shopWifi);
        screen.sendBroadcast(new Intent(WifiConnectorDialog.WIFI_SCAN_ACTION)); // the dialog's scan tick
        AppHost.run(200);
        // The single ShopWiFi result appears only after the dialog's scan tick.
        assertEquals(1, list.getAdapter().getCount());
        // New results arrive but no tick follows, so row 0 is still the ShopWiFi entry.
        scanned(ShadowScanResult.newInstance("OtherWiFi", "02:00:00:00:0b:01", "[WPA2]", -70, 2462), shopWifi);
        list.performItemClick(null, 0, 0); // before the next tick: the list still shows ShopWiFi alone
        Intent connect = shadowOf(AppHost.app()).getNextStartedActivity();
        // The started activity's extra must carry the ScanResult shown in the tapped row, not the
        // newer scan.
        assertEquals("ShopWiFi", ((ScanResult) connect.getParcelableExtra("com.farproc.wifi.connecter.extra.HOTSPOT")).SSID);
    }

    /** A Wi-Fi scan completes with these networks. */
    private static void scanned(ScanResult... found) {
        // Sets the results first, so that receivers of the availability broadcast read them.
        shadowOf(wifiManager()).setScanResults(List.of(found));
        AppHost.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHost.run(200);
    }

    /** Home as staff see it: once its update check (a modal progress dialog) is over. */
    private static Activity home() throws Exception {
        return settled(AppHost.startApp());
    }

    private static Activity settled(Activity screen) {
        // Runs the looper in 100 ms steps while the latest dialog is a showing ProgressDialog, and
        // fails after 30 s. A non-progress dialog, or no dialog at all, ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue("still busy", System.currentTimeMillis() < end);
            AppHost.run(100);
        }
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int signalIcon(Activity a) {
        // The resource id the drawable was created from shows which signal icon is set.
        return shadowOf(((ImageView) a.findViewById(R.id.wifiConnected)).getDrawable()).getCreatedFromResId();
    }

    private static WifiManager wifiManager() {
        return (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The platform's sticky battery broadcast. */
    private static void battery(int level, int status) {
        // Sent sticky so that receivers registered later, such as those of a newly opened screen,
        // get the latest state when they register. With a scale of 100, the level reads directly
        // as a percentage.
        AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        AppHost.run(200);
    }

    /** The platform's Wi-Fi state: the shop's access point on channel 6 at this signal (RSSI and level), then its sticky broadcast. */
    private static void wifi(boolean connected, int rssi, float signalLevel) {
        // The percentage that the shadowed WifiManager returns for signal-level calculations.
        ShadowWifiManager.setSignalLevelInPercent(signalLevel);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo wifiInfo = shadowOf(info);
        wifiInfo.setSSID("ShopWiFi");
        wifiInfo.setBSSID("02:00:00:00:06:01");
        wifiInfo.setRssi(rssi);
        ShadowWifiManager wifi = shadowOf(wifiManager());
        wifi.setConnectionInfo(info);
        // Both networks are listed, and ShopWiFi has the connected BSSID and the current RSSI, so
        // the app can match the connection to its scan entry.
        wifi.setScanResults(List.of(
                ShadowScanResult.newInstance("OtherWiFi", "02:00:00:00:0b:01", "[WPA2]", -70, 2462),
                ShadowScanResult.newInstance("ShopWiFi", "02:00:00:00:06:01", "[WPA2]", rssi, 2437)));
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected flag sets both the detailed state and the isConnected value of the Wi-Fi
        // network info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        AppHost.app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppHost.run(200);
    }

    /** Menu drawer's logout with a password; the screen it opens, or null. */
    private static Activity logout(Activity menu, String password) throws Exception {
        ((ListView) menu.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // Drawer item 5 is expected to open the logout password dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 2 s. Null means no screen was started, as happens after a wrong password.
        Intent next = AppHost.awaitStartedActivity(2000);
        return next == null ? null : AppHost.launch(next);
    }

    private static AlertDialog awaitDialog(AlertDialog previous, String title) {
        // Polls for up to 20 s, running the looper before each check.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppHost.run(100);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must differ from previous, because the dismissed dialog can still be
            // returned as the latest one. The title is compared as a string.
            if (d != null && d != previous && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    private static String decodeQr(AlertDialog d) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.memberLinkQRcode)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The PURE_BARCODE hint tells ZXing the image holds only the generated code with no
        // surrounding scene.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> scanAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> scans = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms without a PendingIntent operation are skipped before their saved intent is
            // read.
            if (a.operation != null && WifiScanReceiver.WIFI_SCAN_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                scans.add(a);
            }
        }
        return scans;
    }
}
