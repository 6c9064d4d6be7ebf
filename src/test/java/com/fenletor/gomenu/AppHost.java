package com.fenletor.gomenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenletor.gomenu.core.GoMenuConfig;

import org.robolectric.Robolectric;

import shopserver.ShopServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
            java.lang.reflect.Field first = SplashScreen.class.getDeclaredField("firstStartup");
            first.setAccessible(true);
            first.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
            }
            service.onStartCommand(intent, 0, 1);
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
}
