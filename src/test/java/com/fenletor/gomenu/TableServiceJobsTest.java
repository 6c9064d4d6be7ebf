/*
 * Covers more jobs at an open table, using TableJobsTest's helpers and the same shop server, which
 * is started before each test and stopped after it: the drawer's volume, reload and logout items,
 * a reload when the screen turns on, loading a pre-order from a scanned code, and calling for
 * service over MQTT. tile, soldOut, logout and scan act through the views as a user would. scan
 * opens the pre-order screen and passes a result straight to its scanner fragment. The last test
 * subscribes its own MQTT client to the topic the app publishes calls on.
 */
package com.fenletor.gomenu;

import static com.fenletor.gomenu.TableJobsTest.await;
import static com.fenletor.gomenu.TableJobsTest.dialogText;
import static com.fenletor.gomenu.TableJobsTest.find;
import static com.fenletor.gomenu.TableJobsTest.menuAt;
import static com.fenletor.gomenu.TableJobsTest.noodles;
import static com.fenletor.gomenu.TableJobsTest.restarted;
import static com.fenletor.gomenu.OrderingJobsTest.shown;
import static com.fenletor.gomenu.TableJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.FragmentActivity;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.PointsoftWSResultXmlParser;
import com.fenletor.gomenu.fragment.MenuListFragment;
import com.fenletor.gomenu.fragment.PreOrderFragment;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.dm7.barcodescanner.zxing.ScannerFragment;
import shopserver.ShopServer;

/** Issue 5, jobs 9-11 at an open table: the drawer and screen-on reload, pre-order by QR code, call service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {HostReceivers.RegisteringContext.class, HostReceivers.RegisteredReceiver.class})
public class TableServiceJobsTest {
    // Started before each test and stopped after it, as in TableJobsTest.
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = TableJobsTest.startShop();
    }

    @After
    public void tearDown() throws Exception {
        TableJobsTest.endProcess(shop);
    }

    /** The menu tile of the item with this name. */
    static View tile(FragmentActivity menu, String name) {
        // Starts from the text view showing the name and climbs through its parents until one
        // contains an add button; that ancestor is the tile. The name must be shown under
        // mainFrame.
        View v = find(menu.findViewById(R.id.mainFrame), name);
        while (v.findViewById(R.id.item_add_button) == null) v = (View) v.getParent();
        return v;
    }

    static boolean soldOut(FragmentActivity menu, String name) {
        // Reopens the category first, so the tiles are bound with the app's current stock.
        noodles(menu);
        return tile(menu, name).findViewById(R.id.itemOverlayImage).isShown();
    }

    // On the menu screen, logout is drawer position 5. The password is typed into the dialog, and
    // the positive button submits it.
    static void logout(FragmentActivity menu, String password) {
        ((ListView) menu.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
    }

    /** Hands a scanned code to the scanner on the pre-order screen, as the camera would. */
    static void scan(FragmentActivity menu, String text) {
        // The pre-order screen must be shown before its scanner fragment can be looked up by id.
        tap(menu, R.id.button_load_preorder);
        assertTrue(shown(menu) instanceof PreOrderFragment);
        ScannerFragment scanner = (ScannerFragment) shown(menu).getChildFragmentManager().findFragmentById(R.id.scanFrag);
        // A result with no raw bytes and no points, marked as a QR code, in the form a decoder
        // hands over.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Waits for both the menu list and a dialog, since every scan outcome in these tests ends
        // with a message.
        await("back to the menu", () -> shown(menu) instanceof MenuListFragment && dialogText() != null);
    }

    // One ramen goes into the cart. The volume item shows its panel and must change neither the
    // level nor the screen. A03 is sold out at the POS, but this only shows after the drawer's
    // reload, which restarts the screen and empties the cart. The screen-on broadcast must reload
    // in the same way. Logout rejects 0000 with the invalid-password message and accepts 1234,
    // which goes Home, empties the cart and removes tableNum from the client's preferences.
    @Test
    public void drawerVolumeReloadAndLogoutAndTheScreenOnReload() throws Exception {
        FragmentActivity menu = menuAt("12", 2);
        ListView drawer = menu.findViewById(R.id.drawer_list);
        noodles(menu);
        tile(menu, "拉麵").findViewById(R.id.item_add_button).performClick();
        assertEquals(1, ShoppingCartHelper.getCartList().size());

        AudioManager audio = (AudioManager) menu.getSystemService(Context.AUDIO_SERVICE);
        // Read before the volume item is pressed, so any change to the level would show.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        drawer.performItemClick(null, 3, 3); // volume: shows the panel, keeps the level
        AppHost.run(300);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());

        shop.setStock("A03", 0); // sold out at the POS meanwhile
        // Before a reload, the app still shows the stock it loaded when the table opened.
        assertFalse(soldOut(menu, "辣拉麵"));
        drawer.performItemClick(null, 4, 4); // reload table
        menu = restarted();
        assertEquals(0, ShoppingCartHelper.getCartList().size());
        assertTrue(soldOut(menu, "辣拉麵"));

        shop.setStock("A01", 0);
        menu.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // the tablet wakes: reload
        menu = restarted();
        assertTrue(soldOut(menu, "拉麵"));

        logout(menu, "0000");
        assertEquals(menu.getString(R.string.invalid_password), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An item is added just before the accepted logout, so the empty cart checked afterwards
        // must be the logout's doing.
        tile(menu, "天婦羅烏冬").findViewById(R.id.item_add_button).performClick();
        logout(menu, "1234");
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, ShoppingCartHelper.getCartList().size());
        assertFalse(menu.getSharedPreferences("goMenuWSClient", 0).contains("tableNum"));
    }

    // A code without the fenletor_ prefix fails validation. With the prefix, P100 fills the cart
    // with two A01 and one C01. A second scan of the same code is refused as in use and leaves the
    // cart's two lines unchanged.
    @Test
    public void scannedPreOrderCodeLoadsThePreOrderIntoTheCart() throws Exception {
        FragmentActivity menu = menuAt("12", 2);
        scan(menu, "P100"); // not a pre-order code
        assertEquals(menu.getString(R.string.preorder_error_validation_error), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        scan(menu, "fenletor_P100");
        assertEquals(menu.getString(R.string.shopping_cart_load_preorder), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        List<String> cart = new ArrayList<>();
        for (Item i : ShoppingCartHelper.getCartList()) cart.add(i.getCode() + "x" + i.getQty());
        // Sorted in natural order, so the assertion does not depend on the cart's order.
        cart.sort(null);
        assertEquals("[A01x2, C01x1]", cart.toString());

        scan(menu, "fenletor_P100"); // once only
        assertEquals(menu.getString(R.string.preorder_error_in_use), dialogText());
        assertEquals(2, ShoppingCartHelper.getCartList().size());

        // a pre-order line with a modifier is a line of its own: the menu's item (the line above) gets none
        Xml.parse("<root><result>OK</result><preorder><code>A01</code><qty>1</qty><modifier><modCode>M1</modCode></modifier></preorder></root>",
                new PointsoftWSResultXmlParser());
        // Parsing the answer directly adds a third cart line, going from 2 to 3, while the
        // catalogue's A01 keeps no modifiers.
        assertEquals(0, StaffJobsTest.item("A01").getModifierList().size());
        assertEquals(3, ShoppingCartHelper.getCartList().size());

        // a pre-order for the second POS service is started while a table check for the first waits its turn
        ShopServer second = new ShopServer(new File("stubs/shop"), AppHost.SHOP_PORT + 1);
        second.start();
        try {
            menu.getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_WEB_SERVICE_URL2,
                    "http://127.0.0.1:" + (AppHost.SHOP_PORT + 1) + "/FBPosMDServices/FBPosMDServices.asmx").commit();
            List<Runnable> queue = new ArrayList<>(); // holds each task's background call, as AsyncTask's serial queue does
            // executeOnExecutor with queue::add only stores each task's background work. Running
            // just the first, the table-order task, must send nothing to the second server, even
            // though a pre-order task for that service was created after it.
            new PointsoftWSClient.ConnectionTask(menu, PointsoftWSClient.MD_LOAD_TABLE_ORDER).executeOnExecutor(queue::add);
            new PointsoftWSClient.ConnectionTask(menu, PointsoftWSClient.MD_LOAD_PREORDER, true, "P200").executeOnExecutor(queue::add);
            queue.get(0).run();
            AppHost.run(300);
            assertNull(second.getLastRequest("MDLoadTableOrder"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second port taken.
            second.stop();
        }
        // each scan's worker thread ends with its answer
        await("scan threads end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(PreOrderFragment.class.getName())));
    }

    // Under hdpi, the load button must use the English footer text size, within 0.01. B02 is put
    // in the cart through the catalogue item. The scan names a pre-order that does not exist, and
    // in the dialog that follows, the negative button must remove the item, leaving the cart empty
    // and the menu list shown.
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-hdpi")
    public void aFailedPreOrderLoadOffersToRemoveSoldOutCartItems() throws Exception {
        FragmentActivity menu = menuAt("12", 2);
        Button load = menu.findViewById(R.id.button_load_preorder);
        assertEquals(menu.getResources().getDimension(R.dimen.menu_footer_button_text_size_en), load.getTextSize(), 0.01f);
        for (Item i : ShoppingCartHelper.getCatalog()) if (i.getCode().equals("B02")) ShoppingCartHelper.setQuantity(i, 1); // sold out meanwhile
        scan(menu, "fenletor_P999"); // no such pre-order
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // remove it
        AppHost.run(300);
        assertEquals(0, ShoppingCartHelper.getCartList().size());
        assertTrue(shown(menu) instanceof MenuListFragment);
    }

    @Test
    public void callServiceAsksAndPublishesTheCallToTheBroker() throws Exception {
        // The MQTT callback adds from the client's own thread while the test reads, hence a
        // copy-on-write list.
        List<JSONObject> calls = new CopyOnWriteArrayList<>();
        MqttClient staff = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        staff.connect();
        staff.subscribe("wo/dice/addMessageRequest/", 2, (topic, m) -> calls.add(new JSONObject(new String(m.getPayload(), "UTF-8"))));
        try {
            FragmentActivity menu = menuAt("12", 2);
            // label, its question, the answer
            for (String[] call : new String[][] {{"結帳", "需要結帳嗎?", "cancel"}, {"加水", "需要加水嗎?", "ok"}, {"結帳", "需要結帳嗎?", "ok"}}) {
                tap(menu, R.id.button_call_service);
                PopupMenu services = ShadowPopupMenu.getLatestPopupMenu();
                // The service popup has three items, and the one for this call is found by its
                // title.
                assertEquals(3, services.getMenu().size());
                MenuItem item = null;
                for (int i = 0; i < 3; i++) {
                    if (services.getMenu().getItem(i).getTitle().toString().equals(call[0])) item = services.getMenu().getItem(i);
                }
                shadowOf(services).getOnMenuItemClickListener().onMenuItemClick(item);
                assertEquals(call[1], dialogText());
                boolean ok = call[2].equals("ok");
                // The positive button for "ok" and the negative one for "cancel"; only a confirmed
                // call is followed by the call_service_message dialog.
                ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                AppHost.run(300);
                if (ok) {
                    assertEquals(menu.getString(R.string.call_service_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
                    ShadowAlertDialog.getLatestAlertDialog().dismiss();
                }
            }
            // After at least two messages have arrived, one more second is run and the count must
            // be exactly two, so a late message from the cancelled call would fail the test.
            await("two calls at the broker", () -> calls.size() >= 2);
            AppHost.run(1000);
            assertEquals(2, calls.size());
            assertEquals("Water please", calls.get(0).getString("message"));
            assertEquals("Bill please", calls.get(1).getString("message"));
            assertEquals("addMessage", calls.get(1).getString("action"));
            assertEquals("12", calls.get(1).getString("tableno"));
        } finally {
            // Disconnected in finally, so the test's client does not outlive a failed test.
            staff.disconnect();
        }
    }
}
