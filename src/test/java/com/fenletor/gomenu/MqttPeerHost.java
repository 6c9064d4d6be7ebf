package com.fenletor.gomenu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.fenletor.mqtt.MQTTService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * For the MQTT job tests: the shop stand-in, and a Paho client on the broker playing the shop's other
 * MQTT clients (it publishes the actions and sees everything the app publishes).
 */
public abstract class MqttPeerHost {
    protected ShopServer shop;
    private MqttClient peer;
    protected final List<String[]> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        shop = AppHost.startShop();
        peer = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        peer.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage m) {
                seen.add(new String[] {topic, new String(m.getPayload(), UTF_8)});
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        peer.connect();
        peer.subscribe("#", 2);
    }

    /** The app's statics outlive a test in this JVM: end its broker link and drop what a new process would not have. */
    @After
    public void tearDown() throws Exception {
        peer.disconnect(); // no close(): Paho 1.2.5 may then fail in its receiver thread (its issue 955)
        AppHost.endProcess();
        shop.stop();
    }

    /** Home, once MQTTService has subscribed its topics. */
    protected Activity start() throws Exception {
        Activity home = AppHost.startApp();
        awaitSubscribed("wo/gm/all", true);
        return home;
    }

    /** Home, then the table linked by MQTT as the shop's system does, with the menu showing. */
    protected Activity menu(String table, String pax) throws Exception {
        Activity home = start();
        publish("wo/gm/all", link(table, pax));
        Activity menu = follow(home);
        assertTrue(menu instanceof MenuActivity);
        awaitSubscribed("wo/gm/table/" + table + "/", true);
        AppHost.run(1500); // linkTable subscribes the table's topic again a second after the login
        return menu;
    }

    /** Waits for the next screen the app starts; the current one is paused and stopped first, as Android does. */
    protected static Activity follow(Activity current) throws Exception {
        Intent next = AppHost.awaitStartedActivity(40000);
        assertNotNull("no screen started", next);
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(current);
        host.callActivityOnStop(current);
        if (current.isFinishing()) host.callActivityOnDestroy(current);
        Activity launched = AppHost.launch(next);
        AppHost.run(500); // its binding registers it with MQTTService; a message before that reaches no screen
        return launched;
    }

    /** The pop-up images the menu may open with: next, then close. */
    protected static void closePopUp(Activity menu) {
        for (View b; (b = menu.findViewById(R.id.button_show_pop_up)) != null; AppHost.run(300)) b.performClick();
    }

    protected void publish(String topic, String json) throws Exception {
        peer.publish(topic, json.getBytes(UTF_8), 2, false);
    }

    /** The payload of the first message seen on the topic that contains the text. */
    protected String await(String topic, String part) {
        String[] found = new String[1];
        awaitTrue(() -> {
            for (String[] m : seen) if (m[0].equals(topic) && m[1].contains(part)) found[0] = m[1];
            return found[0] != null;
        });
        return found[0];
    }

    protected static void awaitTrue(BooleanSupplier condition) {
        AppHost.await("a condition", 40000, condition);
    }

    protected static AlertDialog awaitDialog(String message) {
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void awaitSubscribed(String topic, boolean subscribed) {
        awaitTrue(() -> {
            MQTTService s = (MQTTService) AppHost.services.get(MQTTService.class);
            return s != null && s.mqttClient != null && s.mqttClient.isConnected() && Arrays.asList(s.topic).contains(topic) == subscribed;
        });
        AppHost.run(300); // the SUBSCRIBE reaches the broker
    }

    protected static String link(String table, String pax) {
        return "{\"action\":\"linkTable\",\"tableno\":\"" + table + "\",\"pax\":\"" + pax + "\",\"qrcodepageid\":\"q1\"}";
    }

    protected static SharedPreferences ws(Activity a) {
        return a.getSharedPreferences("goMenuWSClient", 0);
    }

}
