/*
 * Drives the menu and cart screens against a ShopServer on this machine, then checks both the UI
 * and what the server recorded from MDSaveTableOrder. Each test starts the shop in setUp, opens
 * table 12 for two people through OrderingJobsTest.openMenu, and then taps and presses views on
 * the activity's fragments. Between steps it runs the main looper through AppHost until a dialog,
 * a view or server state appears. Assertions compare dialog text, fragment tags, quantity labels
 * and totals on screen with the server's per-table ordered quantities, stock and raw request
 * fields.
 */
package com.fenletor.gomenu;

import static com.fenletor.gomenu.OrderingJobsTest.badge;
import static com.fenletor.gomenu.OrderingJobsTest.card;
import static com.fenletor.gomenu.OrderingJobsTest.lastDialogMessage;
import static com.fenletor.gomenu.OrderingJobsTest.nav;
import static com.fenletor.gomenu.OrderingJobsTest.openMenu;
import static com.fenletor.gomenu.OrderingJobsTest.press;
import static com.fenletor.gomenu.OrderingJobsTest.qty;
import static com.fenletor.gomenu.OrderingJobsTest.shown;
import static com.fenletor.gomenu.OrderingJobsTest.tap;
import static com.fenletor.gomenu.OrderingJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenletor.gomenu.fragment.ComboFragment;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Option;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/** Issue 5, jobs 4 and 5: sets, options and modifiers in the cart; placing the order (MDSaveTableOrder). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CartJobsTest {
    /**
     * Created new in each setUp and stopped in tearDown; tests query it for ordered quantities per
     * table and item code, stock, and the fields of the last request to a named web method.
     */
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        // The settings AppHost.prepare writes point the app at loopback port 18080, the same port
        // startShop uses, so the menu download and order saves reach this server.
        shop = AppHost.startShop();
    }

    @After
    public void tearDown() throws Exception {
        // The app process is ended first; the shop stops last, freeing the fixed port for the next
        // test's startShop.
        OrderingJobsTest.endProcess();
        shop.stop();
    }

    private static void await(String what, BooleanSupplier done) {
        // Every wait in this class gets 45 seconds; AppHost.await runs the looper in 100 ms slices
        // and throws AssertionError once the limit passes.
        AppHost.await(what, 45000, done);
    }

    private static void awaitDialog(String message) {
        // Holds only when a dialog exists and its message equals the given text exactly, so an
        // earlier dialog with other text does not end the wait.
        await("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(lastDialogMessage()));
    }

    private static String qtyOf(FragmentActivity menu, String name) {
        // The cart card's quantity label starts with "x" and the count, so callers test it with
        // startsWith, for example "x2" after two ramen.
        return ((TextView) card(menu, name).findViewById(R.id.TextViewQty)).getText().toString();
    }

    private static void submit(FragmentActivity menu) {
        // The same OK button id sends the order on the cart screen and confirms the choice on the
        // combo screen.
        tap(menu.findViewById(R.id.activity_ok));
    }

    @Test
    public void aSetsOptionsAndALinesModifiersReachTheCart() throws Exception {
        FragmentActivity menu = openMenu("12", "2");
        nav(menu, 4);
        // Adding the set does not go straight to the cart: it opens the combo fragment tagged
        // "combo" to choose its drink.
        press(menu, "午市套餐", R.id.item_add_button, 1);
        assertEquals("combo", shown(menu).getTag());
        assertEquals(String.format(menu.getString(R.string.combo_option_remark_one), 1),
                ((TextView) menu.findViewById(R.id.textView_combo_optionRemark)).getText().toString());
        tap(menu.findViewById(R.id.activity_ok)); // no drink chosen yet
        // OK with no drink chosen is refused with combo_option_not_selected, formatted with 1 and
        // 1.
        assertEquals(String.format(menu.getString(R.string.combo_option_not_selected), 1, 1), lastDialogMessage());
        // A drink inside the set shows only its surcharge, as "+5.00".
        assertEquals("+5.00", ((TextView) card(menu, "熱咖啡").findViewById(R.id.itemPrice)).getText().toString());
        press(menu, "熱咖啡", R.id.item_add_button, 1);
        assertEquals("1", qty(menu, "熱咖啡"));
        // choose 1: the other drink can no longer be added
        assertEquals(View.INVISIBLE, card(menu, "凍茶").findViewById(R.id.item_add_button).getVisibility());
        tap(menu.findViewById(R.id.activity_ok));
        // With its one drink chosen, OK returns to the fragment tagged "menuList".
        assertEquals("menuList", shown(menu).getTag());

        nav(menu, 1);
        press(menu, "拉麵", R.id.item_add_button, 1);
        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 1);
        // Three lines: the set, one ramen and one green tea; the set's drink is not counted on its
        // own.
        assertEquals("3", badge(menu));

        tap(menu.findViewById(R.id.button_confirm_order));
        assertEquals("shoppingCart", shown(menu).getTag());
        assertNotNull(text(menu, "熱咖啡"));
        // Ramen takes modifiers of group MG1, green tea of MG2
        tap(card(menu, "拉麵").findViewById(R.id.addModifier));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Ramen's modifier list has two entries; clickOnItem(1) picks the second.
        assertEquals(2, d.getListView().getCount());
        shadowOf(d).clickOnItem(1);
        d.dismiss();
        tap(card(menu, "綠茶").findViewById(R.id.addModifier));
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        d.dismiss();
        // Gives the cart time to redraw after the dialogs close, before the line texts are read.
        AppHost.run(300);
        // A chosen modifier is shown under the item's name after a newline, a tab and a space.
        assertEquals("拉麵\n\t 走蔥", text(menu, "拉麵").getText().toString());
        assertEquals("綠茶\n\t 走冰", text(menu, "綠茶").getText().toString());

        // change the set's drink
        tap(card(menu, "午市套餐").findViewById(R.id.ediitOrder));
        assertEquals("combo", shown(menu).getTag());
        // Reopening the set shows its current choice: one coffee.
        assertEquals("1", qty(menu, "熱咖啡"));
        // The coffee is removed first because, with one choice allowed, the other drink's add
        // button is invisible while a drink is chosen.
        press(menu, "熱咖啡", R.id.item_minus_button, 1);
        press(menu, "凍茶", R.id.item_add_button, 1);
        tap(menu.findViewById(R.id.activity_ok));
        assertEquals("shoppingCart", shown(menu).getTag());
        assertNotNull(text(menu, "凍茶"));
        assertNull(text(menu, "熱咖啡"));
        // Still three: editing the set replaced its drink instead of adding a line.
        assertEquals(3, ShoppingCartHelper.getCartQuantity());

        submit(menu); // the POS takes the set with its drink only if the option group matches
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        assertEquals(1, shop.getOrderedQty("12", "S01"));
        String items = shop.getLastRequest("MDSaveTableOrder").get("itemData");
        // The set's drink goes as a condiment with lookup code OPT1, the set's option group, and
        // quantity 1.
        assertTrue(items, items.contains("<CondimentCode>S01D1</CondimentCode><CondimentLookupCode>OPT1</CondimentLookupCode><Quantity>1</Quantity>"));
        assertTrue(items, items.contains("<ModifierCode>M2</ModifierCode>") && items.contains("<ModifierCode>M3</ModifierCode>"));
    }

    @Test
    public void aFollowUpSetMovesToItsNextWaitingOptionAndKeepsItsButtonsWhenShownAgain() throws Exception {
        FragmentActivity menu = openMenu("12", "2");
        // a set of three drink groups; the first and the third still wait for their drink
        Item set = null;
        for (Item i : ShoppingCartHelper.getCatalog()) if (i.getCode().equals("S01")) set = (Item) i.deepCopy();
        Option drink = set.getOptionList().get(0);
        set.getOptionList().clear();
        Bundle args = new Bundle();
        for (int i = 1; i <= 3; i++) {
            Option o = (Option) drink.deepCopy();
            o.setCode("OPT" + i);
            set.getOptionList().add(o);
            // Keys count from 0, so options 1 and 3 become missingOption0 and missingOption2, and
            // option 2 is left out; every key holds the same original drink object.
            if (i != 2) args.putSerializable("missingOption" + (i - 1), drink);
        }
        args.putSerializable("item", set);
        args.putBoolean("isFollow", true);
        ComboFragment combo = new ComboFragment();
        combo.setArguments(args);
        // Put in place as the app would: in the main container, tagged "combo", on the back stack
        // so popBackStack later returns to it.
        menu.getSupportFragmentManager().beginTransaction().replace(R.id.MainActivityUI, combo, "combo").addToBackStack("menuListBackStack").commit();
        // The transaction commits only when the looper runs, so the test waits for the drinks to
        // be drawn.
        await("the set's drinks", () -> text(menu, "熱咖啡") != null);
        press(menu, "熱咖啡", R.id.item_add_button, 1); // the first is done: the third follows
        // Choosing the first missing drink moves the adapter to OPT3, skipping OPT2, which was
        // never listed as missing.
        assertEquals("OPT3", combo.getComboAdapter().getOption().getCode());

        // another screen over it, then back: its view is built again
        menu.getSupportFragmentManager().beginTransaction().replace(R.id.MainActivityUI, new Fragment()).addToBackStack(null).commit();
        AppHost.run(300);
        menu.getSupportFragmentManager().popBackStack();
        AppHost.run(300);
        // After the rebuild the options bar again has two children, the same count as the missing
        // options.
        assertEquals(2, ((ViewGroup) menu.findViewById(R.id.options_bar)).getChildCount());
    }

    @Test
    public void theCartSendsItsLinesToThePosClearsAndOpensTheSurvey() throws Exception {
        FragmentActivity menu = openMenu("12", "2");
        tap(menu.findViewById(R.id.button_confirm_order));
        submit(menu); // nothing chosen yet
        // Submitting with nothing chosen gives shopping_cart_empty and sends nothing.
        assertEquals(menu.getString(R.string.shopping_cart_empty), lastDialogMessage());
        tap(menu.findViewById(R.id.activity_back));

        // Prices are in hundredths: 1250 on C01 shows as 12.50, so the totals below use the
        // changed price, not the menu's.
        ShoppingCartHelper.getCatalog().stream().filter(i -> i.getCode().equals("C01")).findFirst().get().setUnitPrice(1250); // 12.50 today
        nav(menu, 1);
        press(menu, "拉麵", R.id.item_add_button, 2);
        press(menu, "天婦羅烏冬", R.id.item_add_button, 1);
        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 1);
        tap(menu.findViewById(R.id.button_confirm_order));
        assertEquals("shoppingCart", shown(menu).getTag());
        assertTrue(qtyOf(menu, "拉麵").startsWith("x2"));
        assertTrue(qtyOf(menu, "天婦羅烏冬").startsWith("x1"));
        press(menu, "綠茶", R.id.qtyAddButton, 1);
        assertTrue(qtyOf(menu, "綠茶").startsWith("x2"));
        TextView total = menu.findViewById(R.id.total_amount);
        // Worked: 2 x 68 = 136, plus 58 = 194, plus 2 x 12.50 = 25, gives 219.00.
        assertEquals("219.00", total.getText().toString()); // 2 x 68 + 58 + 2 x 12.50
        press(menu, "綠茶", R.id.qtyMinusButton, 1);
        // One green tea less: 219.00 - 12.50 = 206.50.
        assertEquals("206.50", total.getText().toString());
        tap(card(menu, "拉麵").findViewById(R.id.addModifier));
        AlertDialog modifiers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modifiers).clickOnItem(0); // less salt
        modifiers.dismiss();

        submit(menu);
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        assertEquals(2, shop.getOrderedQty("12", "A01"));
        assertEquals(1, shop.getOrderedQty("12", "A02"));
        assertEquals(1, shop.getOrderedQty("12", "C01"));
        Map<String, String> sent = shop.getLastRequest("MDSaveTableOrder");
        // peopleNum is the count typed when the table was opened.
        assertEquals("2", sent.get("peopleNum"));
        String items = sent.get("itemData");
        // The ramen's first modifier goes as M1 with lookup code MG1, its modifier group.
        assertTrue(items, items.contains("<ModifierCode>M1</ModifierCode><ModifierLookupCode>MG1</ModifierLookupCode>"));
        assertTrue(items, items.contains("<CondimentCode>A02S</CondimentCode>"));
        // After a saved order the cart is empty and no orderToken remains in the goMenuWSClient
        // preferences.
        assertEquals(0, ShoppingCartHelper.getCartQuantity());
        assertFalse(menu.getSharedPreferences("goMenuWSClient", 0).contains("orderToken"));
        // showSurvey: the shop's survey page follows the order
        assertEquals("survey", shown(menu).getTag());
        // The survey page is loaded from the shop's own files on the same host and port.
        assertEquals("http://127.0.0.1:18080/files/survey.htm", shadowOf((WebView) shown(menu).getView()).getLastLoadedUrl());
    }

    @Test
    public void aResentOrderMeetsPleaseWaitThenCountsAsSavedOnce() throws Exception {
        OrderingJobsTest.shopTexts();
        FragmentActivity menu = openMenu("12", "2");
        nav(menu, 1);
        press(menu, "天婦羅烏冬", R.id.item_add_button, 1);
        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 1);
        tap(menu.findViewById(R.id.button_confirm_order));
        // With the save slower than the client waits, the first submit ends in the shop's error
        // text even though the server goes on saving.
        shop.setSaveDelayMillis(33000); // the POS takes longer than the tablet waits for an answer (30 s)
        submit(menu);
        awaitDialog("落單失敗: Cannot connect to Server"); // the shop's submit_order_error_message
        SharedPreferences ws = menu.getSharedPreferences("goMenuWSClient", 0);
        String token = ws.getString("orderToken", "");
        // The failed submit keeps the token it sent, ready for a resend.
        assertFalse(token.isEmpty());

        submit(menu); // the guest tries again: same order, same token, the POS still saving it
        // The resend carries the same token while the first save is still running, and meets
        // dialog_pending_same_token.
        awaitDialog(menu.getString(R.string.dialog_pending_same_token));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is counted yet: the delayed first save has not finished.
        assertEquals(0, shop.getOrderedQty("12", "A02"));
        await("the first save", () -> shop.getOrderedQty("12", "A02") == 1);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // try again: already saved
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        // The retry sent the same token as the first, failed submit.
        assertEquals(token, shop.getLastRequest("MDSaveTableOrder").get("token"));
        // One each, although the order reached the server more than once: the token lets it be
        // counted as saved once.
        assertEquals(1, shop.getOrderedQty("12", "A02"));
        assertEquals(1, shop.getOrderedQty("12", "C01"));
        assertEquals(0, ShoppingCartHelper.getCartQuantity());
    }

    @Test
    public void itemsSoldMeanwhileAreRemovedOrCutToWhatIsLeft() throws Exception {
        FragmentActivity menu = openMenu("12", "2");
        nav(menu, 1);
        press(menu, "拉麵", R.id.item_add_button, 1);
        press(menu, "辣拉麵", R.id.item_add_button, 2);
        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 1);
        tap(menu.findViewById(R.id.button_confirm_order));
        // Stock changes after the cart is filled: none of A01 left and one of A03 where two are in
        // the cart.
        shop.setStock("A01", 0); // sold at the POS meanwhile
        shop.setStock("A03", 1);

        submit(menu);
        // First dialog lists the sold-out names, each after a newline; its positive button removes
        // them and submits again.
        awaitDialog(String.format(menu.getString(R.string.shopping_cart_submit_with_out_of_stock), "\n拉麵"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // remove, submit
        // The second dialog lists lines over what is left as "name: count"; its negative button
        // closes it, the cart line is cut to that count, and the order is not sent.
        awaitDialog(String.format(menu.getString(R.string.shopping_cart_submit_beyond_max_qty), "\n辣拉麵: 1"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK
        AppHost.run(300);
        assertNull(text(menu, "拉麵"));
        assertTrue(qtyOf(menu, "辣拉麵").startsWith("x1"));
        assertTrue(qtyOf(menu, "綠茶").startsWith("x1")); // not limited: kept
        // Nothing of A03 ordered yet, so that second round did not save.
        assertEquals(0, shop.getOrderedQty("12", "A03"));

        submit(menu);
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        assertEquals(0, shop.getOrderedQty("12", "A01"));
        assertEquals(1, shop.getOrderedQty("12", "A03"));
        assertEquals(1, shop.getOrderedQty("12", "C01"));
        // The order took the last A03, leaving stock at 0.
        assertEquals(0, shop.getStock("A03"));
    }

    @Test
    public void aTableOnTheHoldListIsAskedWhetherToServeAppetisersFirst() throws Exception {
        FragmentActivity menu = openMenu("12", "2");
        // The hold list arrives as an MQTT message naming tables 5 and 12, so table 12 is on it.
        OrderingJobsTest.publish("wo/gm/all", "{\"action\":\"appetiserHoldList\",\"list\":[\"5\",\"12\"]}");
        nav(menu, 2);
        press(menu, "餃子", R.id.item_add_button, 1); // an appetiser
        nav(menu, 1);
        press(menu, "拉麵", R.id.item_add_button, 1);
        tap(menu.findViewById(R.id.button_confirm_order));
        // The message is handled asynchronously, so the test waits until the cart says the
        // appetiser dialog is due before submitting.
        await("the hold list", () -> ShoppingCartHelper.isDisplayAppetiserHoldDialog(menu));

        submit(menu);
        assertEquals(menu.getString(R.string.dialog_appetiser_message), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // cancel
        // Gives a wrongly sent order time to reach the server before checking that none did.
        AppHost.run(500);
        assertNull(shop.getLastRequest("MDSaveTableOrder"));

        submit(menu);
        assertEquals(menu.getString(R.string.dialog_appetiser_message), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // yes
        awaitDialog(menu.getString(R.string.shopping_cart_submit_success));
        // Answering yes sends appetiserMatch as "1" with the order.
        assertEquals("1", shop.getLastRequest("MDSaveTableOrder").get("appetiserMatch"));
        assertEquals(1, shop.getOrderedQty("12", "B01"));
        assertEquals(1, shop.getOrderedQty("12", "A01"));
    }
}
