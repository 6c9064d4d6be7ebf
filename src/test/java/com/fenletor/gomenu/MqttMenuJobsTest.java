/*
 * Robolectric tests that drive the menu screen of a linked table through MQTT messages, using the
 * shop server and the broker peer inherited from MqttPeerHost. Each test opens table 12 for two
 * guests with menu(), then publishes actions on wo/gm/table/12/ or reads what the app published
 * from the peer's seen list. The waits awaitTrue, awaitDialog and await re-check their condition
 * through AppHost.await with a 40000 ms limit, and AppHost.run lets the app's looper and timers
 * move on between steps. Cart state is read from ShoppingCartHelper statics, and stored values
 * from the goMenuWSClient preferences returned by ws().
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.beacon.BeaconHelper;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.layout.PickupNumberDisplay;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The MQTT actions and messages of a table with the menu showing: orders, member, robot, battery, pickup board. */
@RunWith(RobolectricTestRunner.class)
public class MqttMenuJobsTest extends MqttPeerHost {

    /**
     * A saveorder message completes the pending order only when its token equals the orderToken
     * the app stored for that order.
     */
    @Test
    public void saveorderWithTheOrdersTokenCompletesThePendingOrder() throws Exception {
        FragmentActivity menu = (FragmentActivity) menu("12", "2");
        ShoppingCartHelper.setQuantity(item("A01"), 1);
        ShoppingCartHelper.setQuantity(item("C01"), 2);
        // The 30000 ms save delay holds the shop's answer back, so the order stays pending while
        // the wrong-token and right-token messages below are checked.
        shop.setSaveDelayMillis(30000); // the POS is slow to answer
        submit(menu);
        // The token is stored only after submit has sent the order; publishing before it appears
        // would give the test an empty token to compare with.
        awaitTrue(() -> !ws(menu).getString("orderToken", "").isEmpty());
        String token = ws(menu).getString("orderToken", "");
        // Prefixing the real token with x makes it differ. After 1.5 s of running, the cart must
        // still hold its two lines, A01 and C01.
        publish("wo/gm/table/12/", "{\"action\":\"saveorder\",\"token\":\"x" + token + "\"}"); // not this order's
        AppHost.run(1500);
        assertEquals(2, ShoppingCartHelper.getCartList().size());
        // With the exact token, the cart empties, the submit-success dialog shows and the stored
        // token is reset to empty.
        publish("wo/gm/table/12/", "{\"action\":\"saveorder\",\"token\":\"" + token + "\"}");
        awaitTrue(() -> ShoppingCartHelper.getCartList().isEmpty());
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        assertEquals("", ws(menu).getString("orderToken", ""));
    }

    @Test
    public void appetiserHoldListMakesTheOrderAskWhetherToHoldAppetisers() throws Exception {
        FragmentActivity menu = (FragmentActivity) menu("12", "2");
        ShoppingCartHelper.setQuantity(item("B01"), 1); // an appetiser
        ShoppingCartHelper.setQuantity(item("A01"), 1);
        // The list names tables 3 and 12, so this table is in it. The helper starts reporting that
        // the appetiser hold dialog is due, and submit then asks the question.
        publish("wo/gm/table/12/", "{\"action\":\"appetiserHoldList\",\"list\":[\"3\",\"12\"]}");
        awaitTrue(() -> ShoppingCartHelper.isDisplayAppetiserHoldDialog(menu));
        submit(menu);
        awaitDialog(menu.getString(R.string.dialog_appetiser_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> shop.getOrderedQty("12", "B01") == 1 && shop.getOrderedQty("12", "A01") == 1);
        // Confirming the hold is recorded on the save request as appetiserMatch "1", after both
        // items reach the shop with quantity 1.
        assertEquals("1", shop.getLastRequest("MDSaveTableOrder").get("appetiserMatch"));
    }

    @Test
    public void stressActionsPlaceARandomItemAndLoadTheTableOrder() throws Exception {
        FragmentActivity menu = (FragmentActivity) menu("12", "2");
        // B02's stock is changed so that the random draw may land on any item in the catalog.
        shop.setStock("B02", -1); // any catalog item may be drawn
        publish("wo/gm/table/12/", "{\"action\":\"stressPlaceOrder\"}");
        awaitTrue(() -> ordered("12") > 0);
        // ordered() sums the shop's quantities over the whole catalog, so one stressPlaceOrder
        // must have placed at least one and at most two units, whichever item was drawn.
        assertTrue(ordered("12") <= 2);
        publish("wo/gm/table/12/", "{\"action\":\"stressLoadOrder\"}");
        // stressLoadOrder shows the order list under the tag orderList, and the list holds the
        // single line that was placed.
        awaitTrue(() -> menu.getSupportFragmentManager().findFragmentByTag("orderList") != null);
        assertEquals(1, ShoppingCartHelper.getOrderList().size());
    }

    @Test
    public void memberDineinShowsTheMessageAndStoresTheMember() throws Exception {
        FragmentActivity menu = (FragmentActivity) menu("12", "2");
        // member() puts memberType last, so this replace removes it. That copy is expected to be
        // ignored; the full copy after it is what stores M001 and VIP.
        publish("wo/gm/table/12/", member("M001", "Chan").replace(",\"memberType\":\"VIP\"", "")); // dropped
        publish("wo/gm/table/12/", member("M001", "Chan"));
        AlertDialog d = awaitDialog("Welcome back, Chan");
        assertEquals("M001", ws(menu).getString("member", ""));
        assertEquals("VIP", ws(menu).getString("memberType", ""));
        d.dismiss();
        AppHost.run(500);
        // A second member while one is already stored leaves M001 in place, and the menu list
        // stays on screen.
        publish("wo/gm/table/12/", member("M002", "Wong")); // a member is already stored
        AppHost.run(1500);
        assertEquals("M001", ws(menu).getString("member", ""));
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("menuList") != null);
    }

    @Test
    public void displayHomeAsksToSendTheRobotBackAndDismissHomeClosesIt() throws Exception {
        Activity menu = menu("12", "2");
        publish("wo/gm/table/12/", "{\"action\":\"displayHome\",\"bot\":\"bot1\"}"); // no detectSensor: dropped
        // delayDisplay 1 hides the positive button and shows it after about a second. The delivery
        // msg is keyed by language, and returnNotPressRemind with countdown 1 publishes its msg
        // when the button is not pressed.
        publish("wo/gm/table/12/", "{\"action\":\"displayHome\",\"detectSensor\":false,\"bot\":\"bot1\",\"delayDisplay\":1,"
                + "\"homeTopic\":\"wo/gm/bot/bot1\",\"delivery\":{\"msg\":{\"en\":\"Your food is here\",\"tc\":\"送餐到了\"}},"
                + "\"returnNotPressRemind\":{\"countdown\":1,\"msg\":\"Robot still waits at table 12\"}}");
        AlertDialog d = awaitDialog("送餐到了"); // the app runs in Chinese (SplashScreen)
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        awaitTrue(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // The reminder goes to wo/dice/addMessageRequest/ and carries the table number.
        assertTrue(await("wo/dice/addMessageRequest/", "Robot still waits").contains("\"tableno\":\"12\""));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the button publishes an empty JSON object on the message's homeTopic and closes
        // the dialog.
        assertEquals("{}", await("wo/gm/bot/bot1", "{"));
        assertFalse(d.isShowing());

        // delayDisplay 60 keeps this second dialog up for the rest of the test, so only
        // dismissHome can close it.
        publish("wo/gm/table/12/", "{\"action\":\"displayHome\",\"detectSensor\":false,\"bot\":\"bot2\",\"delayDisplay\":60,\"homeTopic\":\"wo/gm/bot/bot2\"}");
        AlertDialog d2 = awaitDialog(menu.getString(R.string.dialog_return_home));
        // The sensor's auto-dismissing dialog closes by itself and must leave the bot2 dialog
        // showing.
        BeaconHelper.instance.displayAutoDismissReturnHomeDialog(menu, "sensor1"); // clears itself at once
        AlertDialog auto = ShadowAlertDialog.getLatestAlertDialog();
        awaitTrue(() -> !auto.isShowing());
        assertTrue(d2.isShowing());
        publish("wo/gm/table/12/", "{\"action\":\"dismissHome\",\"bot\":\"bot2\"}");
        awaitTrue(() -> !d2.isShowing());
    }

    @Test
    public void lowBatteryIsReportedOnceAndCallServiceSendsItsMessage() throws Exception {
        Activity menu = menu("12", "2");
        // Level 15 triggers a lowBattery message. The assertions check its tableno, an id of one
        // lowercase letter followed by 13 digits, and a time in HH:mm:ss form.
        battery(menu, 15);
        JSONObject alert = new JSONObject(await("wo/dice/addMessageRequest/", "lowBattery"));
        assertEquals("12", alert.getString("tableno"));
        assertTrue(alert.getString("id").matches("[a-z]\\d{13}"));
        assertTrue(alert.getString("time").matches("\\d\\d:\\d\\d:\\d\\d"));
        // A further drop to 14 sends no second report: after 1.5 s the peer has seen exactly one
        // lowBattery payload.
        battery(menu, 14);
        AppHost.run(1500);
        assertEquals(1, seen.stream().filter(m -> m[1].contains("lowBattery")).count());

        closePopUp(menu);
        List<View> taps = clickableImages(menu.findViewById(R.id.mainFrame), new ArrayList<>());
        // clickableImages lists images in tree order, so the last one found is the home page's
        // call-service image.
        taps.get(taps.size() - 1).performClick(); // the home page's call-service image, key "water"
        awaitDialog("需要加水嗎?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the call-service dialog publishes an addMessage action for table 12 whose
        // payload contains the service's text.
        JSONObject call = new JSONObject(await("wo/dice/addMessageRequest/", "Water please"));
        assertEquals("addMessage", call.getString("action"));
        assertEquals("12", call.getString("tableno"));
    }

    @Test
    public void pickupDisplayPublishesKeyedNumbersAndShowsAndCallsTheBoard() throws Exception {
        Activity menu = menu("12", "2");
        closePopUp(menu);
        ViewGroup nav = menu.findViewById(R.id.navigationBar);
        // The last navigation button opens the pickup page, which subscribes to
        // wo/+/pickupDisplay/.
        nav.getChildAt(nav.getChildCount() - 1).performClick(); // the pickup page
        awaitSubscribed("wo/+/pickupDisplay/", true);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports the speech engine as ready by hand, so the called number can be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        PickupNumberDisplay board = PickupNumberDisplay.getInstance(menu);
        EditText keypad = null;
        // The keypad is the EditText among the board's siblings; if there is none, keypad stays
        // null and the key loop fails.
        for (int i = 0; i < board.getParent().getChildCount(); i++) {
            if (board.getParent().getChildAt(i) instanceof EditText) keypad = (EditText) board.getParent().getChildAt(i);
        }
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Keys 4, 2 and Enter publish the number padded to three digits. await matches the first
        // payload containing 4 and expects it to be exactly 042.
        assertEquals("042", await("wo/gs/manualAddPickup/", "4"));
        // A displayPickup on another shop topic matches the + wildcard. The board keeps the listed
        // numbers in order, shows them joined by newlines and speaks callNumber.
        publish("wo/gs/pickupDisplay/", "{\"action\":\"displayPickup\",\"numbers\":[\"042\",\"017\"],\"callNumber\":\"017\"}");
        awaitTrue(() -> "017".equals(shadowOf(tts).getLastSpokenText()));
        assertEquals(Arrays.asList("042", "017"), board.getNumberList());
        assertTrue(texts(board.getParent()).contains("042\n017"));
        // a dot typed alone is dropped; 42 and minus take the board's 042 off
        for (int key : new int[] {KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_MINUS}) {
            // The minus key ends the typed number with a removal instead of an addition, so only
            // 017 is left.
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(Arrays.asList("017"), board.getNumberList());
    }

    /**
     * Clicking the cart button and then the OK button confirms the order. The 300 ms runs let each
     * screen react before the next click.
     */
    private static void submit(FragmentActivity menu) {
        closePopUp(menu);
        menu.findViewById(R.id.button_confirm_order).performClick();
        AppHost.run(300);
        menu.findViewById(R.id.activity_ok).performClick();
        AppHost.run(300);
    }

    /** Android hands a receiver registered on an Activity that Activity (Robolectric hands its ContextImpl). */
    private static void battery(Activity menu, int level) {
        // Only the level extra is set; this is the single value the test changes between reports.
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Each receiver registered for battery changes is called directly, with the Activity
        // passed as its context.
        for (BroadcastReceiver r : shadowOf(AppHost.app()).getReceiversForIntent(status)) r.onReceive(menu, status);
    }

    /**
     * Totals the shop's ordered quantity of every catalog item for the table, whichever item a
     * random order drew.
     */
    private int ordered(String table) {
        int n = 0;
        for (Item i : ShoppingCartHelper.getCatalog()) n += shop.getOrderedQty(table, i.getCode());
        return n;
    }

    /**
     * Looks the item up in the loaded catalog; an unknown code fails the test at once instead of
     * passing a null to the cart.
     */
    private static Item item(String code) {
        for (Item i : ShoppingCartHelper.getCatalog()) if (i.getCode().equals(code)) return i;
        throw new AssertionError("no item " + code);
    }

    /**
     * The JSON is built by concatenation. memberType comes last with its leading comma, which is
     * the exact text the dropped-message case removes.
     */
    private static String member(String num, String name) {
        return "{\"action\":\"memberDinein\",\"memberName\":\"" + name + "\",\"memberNum\":\"" + num
                + "\",\"msg\":\"Welcome back, " + name + "\",\"memberType\":\"VIP\"}";
    }

    /**
     * Walks the tree depth-first, visiting parents before children, adding each ImageView that has
     * a click listener; the order of the list follows the order of the tree.
     */
    private static List<View> clickableImages(View v, List<View> found) {
        if (v instanceof ImageView && v.hasOnClickListeners()) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickableImages(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /**
     * Concatenates every TextView's text followed by a bar, depth-first, so a contains check
     * matches text inside one view.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
