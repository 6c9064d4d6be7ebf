/*
 * Checks that the splash screen still reaches Home in two cases: when no shop server answers, and
 * when Wi-Fi cannot be turned on and the mobile network only connects later. Each test prepares
 * the app through AppHost, builds SplashScreen directly, and waits for the next activity it
 * starts.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * No server is started in this test, so the splash must give up on the shop and open Home
     * within 30 s. That Home must have the new-order button. The first assertion checks that
     * Robolectric built the app's own Application class.
     */
    @Test
    public void splashGoesHomeWhenNoShopServerAnswers() throws Exception {
        assertTrue(AppHost.app() instanceof GoMenuApplication);
        AppHost.prepare();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = AppHost.awaitStartedActivity(30000);
        assertNotNull("SplashScreen started nothing", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppHost.launch(next).findViewById(R.id.button_new_order));
    }

    /**
     * The log line "connecting to wifi" under SplashScreen.TAG shows that the splash is waiting.
     * Only after the mobile network is switched to CONNECTED may it start Home.
     */
    @Test
    public void splashWaitsForTheMobileNetworkWhenWifiCannotBeTurnedOn() throws Exception {
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false); // the system refuses to turn it on for the app
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // A mobile network that is available but still CONNECTING, so the splash has to keep
        // waiting.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        AppHost.prepare();
        Robolectric.buildActivity(SplashScreen.class).setup();
        AppHost.await("the splash waiting for the network", 30000,
                () -> ShadowLog.getLogsForTag(SplashScreen.TAG).stream().anyMatch(l -> l.msg.equals("connecting to wifi")));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Intent next = AppHost.awaitStartedActivity(30000);
        assertNotNull("SplashScreen started nothing", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
