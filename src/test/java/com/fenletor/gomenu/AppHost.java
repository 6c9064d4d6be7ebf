package com.fenletor.gomenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.layout.PickupNumberDisplay;
import com.fenletor.mqtt.MQTTTopicFactory;
import com.fenletor.mqtt.MQTTUIMessenger;
import com.fenletor.sound.SoundPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.acra.ACRA;
import org.acra.ReportField;
import org.robolectric.Robolectric;

import shopserver.ShopServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: points the settings at this machine, creates the services
 * and activities the app asks Android to start, and hands bound services' binders to the app.
 */
public final class AppHost {
    public static final int SHOP_PORT = 18080;
    public static final String LOOPBACK = "127.0.0.1";

    /** The services created so far, by class. */
    public static final Map<Class<?>, Service> services = new HashMap<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Before SplashScreen runs: the settings as staff set them for a shop on this machine, and
     * frames drawn only as the clock moves (the splash logo pulses for ever).
     */
    public static void prepare() {
        ShadowLog.stream = System.out;
        freshProcess();
        ShadowChoreographer.setPaused(true);
        services.clear();
        Application app = app();
        // as Android: unbinding does not report the service disconnected (Robolectric's default does)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // a crash report holds what YourOwnSender writes: the device's logcat and dumpsys are not run here
        ACRA.getConfig().setCustomReportContent(new ReportField[] {ReportField.USER_CRASH_DATE, ReportField.STACK_TRACE});
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_useLocalSettings), true)
                .putString(app.getString(R.string.pref_serverDownloadUrl), "http://" + LOOPBACK + ":" + SHOP_PORT)
                .commit();
        String ws = "http://" + LOOPBACK + ":" + SHOP_PORT + "/FBPosMDServices/FBPosMDServices.asmx";
        app.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).edit()
                .putString(GoMenuConfig.PREF_MQTT_BROKER_URL, "tcp://" + LOOPBACK + ":1883")
                .putString(GoMenuConfig.PREF_WEB_SERVICE_URL, ws)
                .putString(GoMenuConfig.PREF_WEB_SERVICE_URL2, ws)
                .commit();
    }

    /** The app's start-once flags, as a new process has them (tests share one class loader). */
    private static void freshProcess() {
        try {
            setStatic(SplashScreen.class, "firstStartup", true);
            // the settings singleton and the open-dialog list belong to this test's application
            setStatic(GoMenuConfig.class, "instance", null);
            GoMenuConfig.newInstance(app());
            com.fenletor.gomenu.core.GoMenuUIManager.getDialogList().clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The end of a test's app process (a class's tests share a JVM): its services end, and the
     * statics a new process would not have are dropped (bound service, topics, speech, pickup
     * board, settings, cart, appetiser hold list, image cache).
     */
    public static void endProcess() throws Exception {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        setStatic(MQTTUIMessenger.class, "mService", null);
        setStatic(MQTTUIMessenger.class, "mIsBound", false);
        setStatic(MQTTTopicFactory.class, "instance", null);
        setStatic(SoundPlayer.class, "instance", null);
        setStatic(PickupNumberDisplay.class, "instance", null);
        setStatic(GoMenuConfig.class, "instance", null); // it holds this test's Application
        ShoppingCartHelper.getCatalog(); // a test that loaded no menu has no catalog yet
        ShoppingCartHelper.clear();
        ShoppingCartHelper.setAppetiserHoldTableList(null);
        ImageLoader.getInstance().clearMemoryCache();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The shop's file server and POS web service, serving stubs/shop on this machine. */
    public static ShopServer startShop() throws Exception {
        ShopServer shop = new ShopServer(new File("stubs/shop"), SHOP_PORT);
        shop.start();
        return shop;
    }

    /** Starts the app as its launcher does and returns the first screen after the splash. */
    public static Activity startApp() throws Exception {
        prepare();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = awaitStartedActivity(60000);
        if (next == null) {
            throw new AssertionError("SplashScreen started nothing");
        }
        return launch(next);
    }

    /** Runs the main looper until done holds; fails after timeoutMs. */
    public static void await(String what, long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            run(100);
        }
    }

    /** Runs the main looper for a while, creating the services the app starts. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, service);
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(app(), cls), intent.getComponent(), service.onBind(intent));
                service.onStartCommand(intent, 0, 1);
            }
            // Robolectric lists every bindService here too; the app starts a service only from
            // SplashScreen, so a repeat for a created service is a bind, not a new start.
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the app asks to start an activity, and returns that intent. */
    public static Intent awaitStartedActivity(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Creates, starts and resumes the activity an intent names, as Android would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Plays Home's new-order dialog (device password 1234) and returns the screen it opens. */
    public static Activity openTable(Activity home, String table, int people) throws Exception {
        home.findViewById(R.id.button_new_order).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.staffcode)).setText("1234");
        ((android.widget.EditText) dialog.findViewById(R.id.tablenum)).setText(table);
        ((android.widget.EditText) dialog.findViewById(R.id.numpeople)).setText(String.valueOf(people));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = awaitStartedActivity(30000);
        if (next == null) {
            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError("opening table " + table + " started nothing; last dialog: "
                    + (shown == null ? null : shadowOf(shown).getMessage()));
        }
        return launch(next);
    }
}
