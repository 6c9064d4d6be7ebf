/*
 * Publishes MQTT actions as a peer on the broker, through helpers inherited from MqttPeerHost, and
 * checks how the app reacts: the screens it starts, the table state it stores, its subscriptions
 * to per-table topics, its replies, the files it downloads, and a device reboot. Actions for every
 * tablet go on wo/gm/all, and actions for a linked table go on wo/gm/table/<number>/. A message
 * missing a field the action needs is dropped, which the tests confirm by finding no started
 * activity after a pause.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.PowerManager;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.mqtt.MQTTService;
import com.fenletor.mqtt.MQTTUIMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The MQTT table, menu and app actions (MQTTPushCallBack, MQTTUIMessenger), published by a peer on the broker. */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest extends MqttPeerHost {

    @Test
    public void linkTableUnlocksTheLockScreenOnceThePosOpensTheTable() throws Exception {
        Activity home = start();
        // staff setting: the tablet waits for the POS to open the table
        home.getSharedPreferences("goMenuConfig", 0).edit().putInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, 1).commit();
        publish("wo/gm/all", "{\"action\":\"linkTable\",\"tableno\":\"7\",\"pax\":\"3\"}"); // no qrcodepageid: dropped
        AppHost.run(1500);
        // No activity was started, which confirms that the link without a page id was dropped.
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        publish("wo/gm/all", link("7", "3"));
        // The link opens the lock screen, which stores table 7.
        Activity lock = follow(home);
        assertTrue(lock instanceof LockActivity);
        assertEquals("7", ws(lock).getString("tableNum", ""));
        // The lock screen must be listening on the table's topic before the POS opens the table.
        awaitSubscribed("wo/gm/table/7/", true);
        // The shop marks the table open, so the repeated link on the table topic now unlocks to
        // the menu.
        shop.openTable("7");
        publish("wo/gm/table/7/", link("7", "3"));
        Activity menu = follow(lock);
        assertTrue(menu instanceof MenuActivity);
        // The opened state and the party size from the link are stored in the screen's
        // preferences.
        assertTrue(ws(menu).getBoolean("isOpen", false));
        assertEquals(3, ws(menu).getInt("numOfPeople", 0));
    }

    @Test
    public void reloadTableAndReloadMenuLinkTheTableAgain() throws Exception {
        Activity menu = menu("5", "2");
        // reloadTable with a new party size links again, and the menu restarts with 4 people.
        publish("wo/gm/table/5/", "{\"action\":\"reloadTable\",\"tableno\":\"5\",\"pax\":\"4\"}");
        menu = follow(menu);
        assertTrue(menu instanceof MenuActivity);
        assertEquals(4, ws(menu).getInt("numOfPeople", 0));
        publish("wo/gm/table/5/", "{\"action\":\"reloadMenu\"}"); // the stored table and people
        menu = follow(menu);
        assertTrue(menu instanceof MenuActivity);
        assertEquals("5", ws(menu).getString("tableNum", ""));
        assertEquals(4, ws(menu).getInt("numOfPeople", 0));
    }

    @Test
    public void unlinkTableLogsOutAndRepliesOnTheTableTopic() throws Exception {
        Activity menu = menu("5", "2");
        publish("wo/gm/table/5/", "{\"action\":\"unlinkTable\",\"tableno\":\"5\"}");
        Activity home = follow(menu);
        assertTrue(home instanceof HomeActivity);
        assertEquals("", ws(home).getString("tableNum", ""));
        // The unlink's reply must arrive on the table topic it was received on.
        assertEquals("{\"status\":\"success\"}", await("wo/gm/table/5/", "status"));
        // After logout the tablet stops listening on that table's topic.
        awaitSubscribed("wo/gm/table/5/", false);
        // the link's and the unlink's reply threads have ended
        awaitTrue(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith("com.fenletor.mqtt.MQTTUIMessenger$IncomingHandler$")));
    }

    @Test
    public void linkingAnotherTableDropsTheTopicOfTheTableBefore() throws Exception {
        Activity menu = menu("12", "2");
        // Table 1 is linked on the all-tablets topic while the menu is on table 12.
        publish("wo/gm/all", link("1", "2"));
        menu = follow(menu);
        assertEquals("1", ws(menu).getString("tableNum", ""));
        awaitSubscribed("wo/gm/table/1/", true);
        // The new table's topic is subscribed and the old one dropped.
        awaitSubscribed("wo/gm/table/12/", false);
    }

    @Test
    public void theAppRebindsAfterTheServiceDiedAndItsReconnectRequestConnectsTheService() throws Exception {
        start();
        MQTTService s = (MQTTService) AppHost.services.get(MQTTService.class);
        // Picks the app's connection by class-name prefix, which matches MQTTUIMessenger and its
        // nested classes.
        ServiceConnection binding = shadowOf(AppHost.app()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getName().startsWith(MQTTUIMessenger.class.getName())).findFirst().get();
        ComponentName name = new ComponentName(AppHost.app(), MQTTService.class);
        binding.onServiceDisconnected(name); // the service's process died
        binding.onServiceConnected(name, s.onBind(new Intent())); // and the binding created it again
        s.mqttClient.disconnect().waitForCompletion(); // its broker link is down
        // The app's reconnect request must bring the service's client back online.
        MQTTUIMessenger.getInstance().ConnectToBroker();
        awaitTrue(() -> s.mqttClient.isConnected());
        // A round trip through the broker shows that the restored link works.
        MQTTUIMessenger.getInstance().publishToBroker("wo/gm/test/", "back");
        assertEquals("back", await("wo/gm/test/", "back"));
    }

    @Test
    public void updateMenuDownloadsTheMenuFilesOrTheImagesAndRestarts() throws Exception {
        start();
        File strings = new File(GoMenuConfig.LOCAL_PROJECT_DIR, "strings-en.xml");
        File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR, "A01.png");
        // Both files are deleted so that their presence afterwards shows what the update fetched.
        strings.delete();
        image.delete();
        publish("wo/gm/all", "{\"action\":\"updateMenu\"}"); // no downloadImage: dropped
        AppHost.run(1500);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        publish("wo/gm/all", "{\"action\":\"updateMenu\",\"downloadImage\":false}");
        // Each valid updateMenu restarts at SplashScreen. Without images, the strings file matches
        // the shop's copy in size and no image is fetched.
        assertEquals(SplashScreen.class.getName(), AppHost.awaitStartedActivity(60000).getComponent().getClassName());
        assertEquals(new File("stubs/shop/files/strings-en.xml").length(), strings.length());
        assertFalse(image.exists());
        publish("wo/gm/all", "{\"action\":\"updateMenu\",\"downloadImage\":true}");
        assertEquals(SplashScreen.class.getName(), AppHost.awaitStartedActivity(60000).getComponent().getClassName());
        // With downloadImage true, the image is fetched as well.
        assertEquals(new File("stubs/shop/eMenuImages/A01.png").length(), image.length());
    }

    @Test
    public void updateAppFetchesTheApkThoughTheRevisionIsNotNewer() throws Exception {
        File apk = new File(GoMenuConfig.LOCAL_APK_DIR + GoMenuConfig.APK_FILE_NAME);
        // Deleted before start so that a file found later can only come from the downloads below.
        apk.delete();
        start();
        AppHost.run(1000); // Home's own check: the shop's revision.txt names the installed version
        assertFalse(apk.exists());
        publish("wo/gm/all", "{\"action\":\"updateApp\"}");
        awaitTrue(apk::exists);
        // The fetched file must match the shop's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/shop/files/apk/goMenu.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // no signer of the installed app here matches the APK's, so no installer is started
        AppHost.run(1000);
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
    }

    @Test
    public void rebootRebootsTheDevice() throws Exception {
        Activity home = start();
        publish("wo/gm/all", "{\"action\":\"reboot\"}");
        // The reboot is counted by the PowerManager shadow and must happen exactly once.
        awaitTrue(() -> shadowOf(home.getSystemService(PowerManager.class)).getTimesRebooted() == 1);
    }
}
