/*
 * Drives the staff's password-guarded jobs end to end against local shop servers. Each test starts
 * from an emptied app folder, copies the sample shop into a temporary folder it may change, serves
 * it, starts the app and taps Home's buttons through the password dialog. serve records every
 * server in SHOPS, and endApp, run after each test, lets MQTT settle, ends the app's process state
 * and stops those servers. Restarts are followed through afterSplash, and what the app asked for
 * is read from each server's list of fetched paths, cut at a mark with since.
 */
package com.fenletor.gomenu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.ResponseListener;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.mqtt.MQTTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shopserver.ShopServer;

/** The staff's jobs behind Home's passwords: settings, admin settings, menu and image update (StaffSystemJobsTest: the rest). */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {
    /**
     * Static because the static helpers add to it; serve appends each started server and endApp
     * stops and clears them all after every test.
     */
    static final List<ShopServer> SHOPS = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        freshDevice();
    }

    @After
    public void tearDown() throws Exception {
        endApp();
    }

    @Test
    public void staffSettingsChooseTheServerAndPanelTheAppFetchesFromAfterItsRestart() throws Exception {
        // The first server answers on the port the app starts with; the second, one port up, is
        // reached only after the settings point the app at it.
        serve(shopCopy(tmp), AppHost.SHOP_PORT);
        File other = shopCopy(tmp); // a second shop server whose folder also has the layout of panel "bar"
        // The panel's layout exists only in the second shop's folder, so fetching
        // layoutFlow_bar.json can succeed only from that server.
        Files.copy(new File(other, "files/layoutFlow.json").toPath(), new File(other, "files/layoutFlow_bar.json").toPath());
        ShopServer second = serve(other, AppHost.SHOP_PORT + 1);
        Activity home = AppHost.startApp();
        assertRefused(home, R.id.button_preference, "1234"); // the device password, not the manager's
        // The correct password leaves the settings screen as the next started activity, which the
        // test launches itself.
        enter(home, R.id.button_preference, "9999");
        PreferenceActivity prefs = (PreferenceActivity) AppHost.launch(AppHost.awaitStartedActivity(5000));
        assertTrue(prefs instanceof GoMenuPreferenceActivity);
        // The address is built from the base port plus one, e.g. 8081 when the shop runs on 8080,
        // matching the second server.
        type(prefs, "serverDownloadUrl", "http://127.0.0.1:" + (AppHost.SHOP_PORT + 1));
        type(prefs, "panelName", "bar");
        // Leaving the settings restarts the app at the splash; afterSplash runs it and returns the
        // Home intent that is launched again.
        prefs.onBackPressed();
        home = AppHost.launch(afterSplash());
        // The menu update forces another restart, and only then does the app download from the
        // newly chosen server and panel.
        enter(home, R.id.button_menu_update, "1234");
        AppHost.launch(afterSplash());
        // Both the panel-specific layout and a strings file must come from the second server,
        // proving server and panel were switched together.
        assertTrue(second.getFetched().containsAll(List.of("/files/layoutFlow_bar.json", "/files/strings-en.xml")));
        assertTrue(new File(GoMenuConfig.LOCAL_PROJECT_DIR, "layoutFlow_bar.json").exists());
    }

    @Test
    public void adminSettingsBehindTheAdminPasswordChangeWhatTheAppDoes() throws Exception {
        serve(shopCopy(tmp), AppHost.SHOP_PORT);
        Activity home = AppHost.startApp();
        assertRefused(home, R.id.button_admin_preference, "9999"); // the manager's password opens only the staff settings
        enter(home, R.id.button_admin_preference, "999999");
        PreferenceActivity admin = (PreferenceActivity) AppHost.launch(AppHost.awaitStartedActivity(5000));
        assertTrue(admin instanceof GoMenuAdminActivity);
        // Switching skip-home on makes the next restart open the menu instead of Home, which the
        // assertion on afterSplash checks.
        tap(admin, GoMenuConfig.PREF_SKIP_HOME_ON);
        // Entered as text in an edit-text setting, yet the stored value must read back through
        // getInt.
        type(admin, GoMenuConfig.PREF_CAN_OPEN_TABLE, "1");
        admin.onBackPressed();
        assertEquals(MenuActivity.class.getName(), afterSplash().getComponent().getClassName());
        // the app reads it with getInt
        assertEquals(1, home.getSharedPreferences(GoMenuConfig.PREF_NAME, GoMenuConfig.PRIVATE_MODE).getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, 0));
    }

    @Test
    public void menuAndImageUpdatesFetchWhatChangedAndRestartWithTheNewMenu() throws Exception {
        File dir = shopCopy(tmp);
        ShopServer shop = serve(dir, AppHost.SHOP_PORT);
        Activity home = AppHost.startApp();
        // Rewriting menu.xml gives it a new modification time, while config.xml keeps the time
        // copied from the stub, so only the former counts as changed.
        edit(new File(dir, "files/menu.xml"), "unitPrice=\"6800\"", "unitPrice=\"6900\""); // the shop changes A01's price
        // mark is how many paths were already served, so since(shop, mark) returns only what the
        // update requested.
        int mark = shop.getFetched().size();
        assertRefused(home, R.id.button_menu_update, "4321");
        enter(home, R.id.button_menu_update, "1234");
        home = AppHost.launch(afterSplash());
        List<String> fetched = since(shop, mark);
        assertTrue(fetched.containsAll(List.of("/files/menu.xml", "/files/strings-en.xml", "/files/bg.png")));
        assertFalse(fetched.contains("/files/config.xml")); // unchanged since the splash fetched it
        // The catalog is rebuilt on the restart, so A01 must now carry the edited price.
        assertEquals(6900, item("A01").getUnitPrice());
        mark = shop.getFetched().size();
        assertRefused(home, R.id.button_menu_image, "1234"); // the image update takes the password twice
        // Opening the menu-update dialog after a refusal checks that the previously typed password
        // does not carry over into the next dialog.
        home.findViewById(R.id.button_menu_update).performClick(); // the next one to open a dialog finds it empty
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", ((EditText) next.findViewById(R.id.password)).getText().toString());
        next.dismiss();
        // The menu password written twice in a row is what the image update accepts.
        enter(home, R.id.button_menu_image, "12341234");
        afterSplash();
        fetched = since(shop, mark);
        assertTrue(fetched.containsAll(List.of("/eMenuImages/A01.png", "/eMenuImages/nav_home.png", "/promo/promo1.png", "/guide/guide_en.png")));
        // An image update requests only image folders; any path under /files/ means menu files
        // were fetched too.
        assertTrue(fetched.stream().noneMatch(p -> p.startsWith("/files/")));
        // The stored image must equal the shop's file byte for byte.
        assertArrayEquals(bytes(new File(dir, "eMenuImages/A01.png")), bytes(new File(GoMenuConfig.LOCAL_IMAGES_DIR, "A01.png")));
    }

    @Test
    public void menuUpdateMovesWhatArrivedAndRetriesOnlyTheFileThatFailed() throws Exception {
        File dir = shopCopy(tmp);
        ShopServer shop = serve(dir, AppHost.SHOP_PORT);
        Activity home = AppHost.startApp();
        // strings-ja.xml is moved out of the shop so its download fails, and kept in the temporary
        // root to be put back later.
        File missing = new File(dir, "files/strings-ja.xml");
        File kept = new File(tmp.getRoot(), "strings-ja.xml");
        Files.move(missing.toPath(), kept.toPath());
        enter(home, R.id.button_menu_update, "1234");
        // The retry dialog is recognised by its ScrollView body; waiting for it lets the whole
        // download run finish first.
        awaitTrue(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ScrollView); // the retry dialog
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The text counts failures against every file of the run, here one failed out of eleven,
        // and names the failed path relative to files.
        assertEquals("Download Fail 1 of 11\n/strings-ja.xml download fail!",
                ((TextView) ((ScrollView) shadowOf(retry).getView()).getChildAt(0)).getText().toString());
        // Files that did arrive were moved into the project folder despite the failed run, while
        // the failed one is absent.
        assertTrue(new File(GoMenuConfig.LOCAL_PROJECT_DIR, "strings-en.xml").exists());
        assertFalse(new File(GoMenuConfig.LOCAL_PROJECT_DIR, "strings-ja.xml").exists());
        Files.move(kept.toPath(), missing.toPath()); // the shop puts it back
        int mark = shop.getFetched().size();
        // The positive button retries the run; the log since mark must then hold exactly the one
        // file that failed.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        afterSplash();
        assertEquals(List.of("/files/strings-ja.xml"), since(shop, mark));
        assertTrue(new File(GoMenuConfig.LOCAL_PROJECT_DIR, "strings-ja.xml").exists());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dialogTextHasItsSizeInPixelsOnADenseScreen() {
        AppHost.prepare(); // no app started: no service left for tearDown to wait on
        // A bare Activity hosts the dialog, so only AlertBuilder's sizing is tested under the
        // xhdpi qualifier.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertBuilder(screen).setMessage("?").setPositiveButton(R.string.dialog_ok, null).create();
        dialog.show();
        AppHost.run(100);
        // getDimension returns pixels scaled by density; on xhdpi (factor 2) a 20dp size becomes
        // 40px, and the view's text size must match within half a pixel.
        assertEquals(screen.getResources().getDimension(R.dimen.alertbuilder_dialog_textsize), ((TextView) dialog.findViewById(android.R.id.message)).getTextSize(), 0.5f);
        assertEquals(screen.getResources().getDimension(R.dimen.alertbuilder_button_textsize), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getTextSize(), 0.5f);
    }

    @Test
    public void aDownloadRunWhoseLastFileStallsMidwayEndsAndFails() throws Exception {
        AppHost.prepare();
        CountDownLatch over = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back from getAddress when building the
        // base URL.
        HttpServer files = HttpServer.create(new InetSocketAddress(AppHost.LOOPBACK, 0), 0);
        // A cached pool keeps the stalled response from blocking other requests to the same
        // server.
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", x -> { // 10 bytes a file; stall.txt stops after 5 until the test is over
            x.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            x.getResponseHeaders().set("Content-Length", "10");
            // HEAD gets headers only, since a length of -1 sends no body; GET announces exactly 10
            // bytes.
            x.sendResponseHeaders(200, x.getRequestMethod().equals("HEAD") ? -1 : 10);
            if (x.getRequestMethod().equals("HEAD")) {
                x.close();
                return;
            }
            x.getResponseBody().write(new byte[5]);
            x.getResponseBody().flush();
            // stall.txt blocks after its first 5 bytes until the latch is released in finally, so
            // that download cannot complete while the test waits.
            if (x.getRequestURI().getPath().equals("/stall.txt")) try { over.await(); } catch (InterruptedException e) { }
            x.getResponseBody().write(new byte[5]);
            x.close();
        });
        files.start();
        try {
            String base = "http://" + AppHost.LOOPBACK + ":" + files.getAddress().getPort();
            // The task reads the server base from the same preferences the app uses, so it points
            // at this server.
            AppHost.app().getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, base).commit();
            new File(GoMenuConfig.LOCAL_DOWNLOAD_DIR).mkdirs();
            String[] outcome = new String[1];
            DownloadFileTask task = new DownloadFileTask(AppHost.app(), null, false, false);
            task.setResponseListener(new ResponseListener() {
                public void responseSuccessfully() { outcome[0] = "success"; }
                public void responseFailed(String message) { outcome[0] = message; }
                public void onCancelled() { outcome[0] = "cancelled"; }
            });
            // menu.xml completes while stall.txt stops midway, and the run must still end with a
            // result instead of waiting forever.
            task.execute(new DownloadTask(base + "/menu.xml", ""), new DownloadTask(base + "/stall.txt", ""));
            awaitTrue(() -> outcome[0] != null);
            // The listener must receive the failure message, not success or cancellation.
            assertEquals("Download Fail", outcome[0]);
        } finally {
            // Releasing the latch before stopping lets the blocked handler thread finish.
            over.countDown();
            files.stop(0);
        }
    }

    // ---- the host's part, shared with StaffSystemJobsTest ---------------------------------------------

    /** A fresh device: the app's folder (fixed by the first test of this JVM) holds nothing from an earlier test. */
    static void freshDevice() throws Exception {
        // Deleting in reverse path order removes each file and subfolder before its parent folder;
        // a folder that does not yet exist throws NoSuchFileException.
        try (Stream<Path> files = Files.walk(new File(GoMenuConfig.LOCAL_PROJECT_DIR).toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (NoSuchFileException e) {
            // first test: no folder yet
        }
    }

    /** The app's statics outlive a test in this JVM: end its services and drop what a new process would not have. */
    static void endApp() throws Exception {
        // Null when the test never started the MQTT service, in which case there is nothing to
        // wait for.
        MQTTService mqtt = (MQTTService) AppHost.services.get(MQTTService.class);
        if (mqtt != null) { // its thread toasts once subscribed: let that happen while the app is still here
            // Waits until the client is connected and has at least one topic.
            awaitTrue(() -> mqtt.mqttClient != null && mqtt.mqttClient.isConnected() && mqtt.topic.length > 0);
            // Moving the clock 300 ms lets the posted toast run before the process ends.
            AppHost.run(300);
        }
        // Servers are stopped only after the app, then forgotten so the next test starts with an
        // empty list.
        AppHost.endProcess();
        for (ShopServer s : SHOPS) s.stop();
        SHOPS.clear();
    }

    /** A copy of the sample shop (stubs/shop, file times kept) that a test may change. */
    static File shopCopy(TemporaryFolder tmp) throws Exception {
        // The walk visits the root first and every folder before its contents; REPLACE_EXISTING is
        // needed because the root maps onto the already created temp folder, and COPY_ATTRIBUTES
        // keeps the modification times the app compares.
        Path from = new File("stubs/shop").toPath(), to = tmp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    static ShopServer serve(File dir, int port) throws Exception {
        // Registered in SHOPS right after it starts, so endApp stops it even when the test fails.
        ShopServer s = new ShopServer(dir, port);
        s.start();
        SHOPS.add(s);
        return s;
    }

    /** The files the shop has sent since it had sent `mark`, less Home's own check of apk/revision.txt (it may come in between). */
    static List<String> since(ShopServer shop, int mark) {
        List<String> all = shop.getFetched();
        // Takes the paths from mark to the end, e.g. mark 7 of 10 paths gives the last 3, minus
        // any revision checks.
        return all.subList(mark, all.size()).stream().filter(p -> !p.equals("/files/apk/revision.txt")).collect(Collectors.toList());
    }

    /** The shop edits one of its files (it gets a new modification time). */
    static void edit(File f, String from, String to) throws Exception {
        String text = Files.readString(f.toPath(), UTF_8);
        // Fails when the text is missing, since replace would otherwise leave the content
        // unchanged without notice.
        assertTrue(f + " has " + from, text.contains(from));
        Files.writeString(f.toPath(), text.replace(from, to), UTF_8);
    }

    /** Taps a Home button and types a password into the dialog it opens. */
    static void enter(Activity home, int button, String password) {
        home.findViewById(button).performClick();
        // The dialog the click opened is the latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100); // frames (and so dialogs' clicks) need the clock to move
    }

    static void assertRefused(Activity home, int button, String password) {
        enter(home, button, password);
        // A refusal shows the invalid-password message and starts no activity.
        assertEquals(home.getString(R.string.invalid_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
    }

    /** Taps a setting in a settings screen's list. */
    static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        Preference preference = screen.findPreference(key);
        // Settings reach the list only through its adapter, so the position is found by identity
        // with the preference and clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                AppHost.run(100);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps a text setting, types the value into its dialog and confirms. */
    static void type(PreferenceActivity screen, String key, String value) {
        tap(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    /** The app restarts at SplashScreen: runs it and returns the screen it opens. */
    static Intent afterSplash() throws Exception {
        // Allows up to 60 seconds for each start, because the splash downloads from the shop
        // before it opens the next screen.
        Intent splash = AppHost.awaitStartedActivity(60000);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        AppHost.launch(splash);
        return AppHost.awaitStartedActivity(60000);
    }

    static Item item(String code) {
        // Linear search of the loaded catalog by code; a missing code fails the test.
        for (Item i : ShoppingCartHelper.getCatalog()) if (i.getCode().equals(code)) return i;
        throw new AssertionError("no item " + code);
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static void awaitTrue(BooleanSupplier condition) {
        // Gives the condition up to 30 seconds.
        AppHost.await("a condition", 30000, condition);
    }

}
