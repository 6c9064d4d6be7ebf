/*
 * Runs jobs at an open table against a local shop server: listing the table's orders and following
 * up a set's drink, a buffet past its last order time, paging through the pop-up, promotion and
 * user-guide images, switching language, and the lock screen's drawer. The static helpers here are
 * shared with TableServiceJobsTest. startShop and endProcess bracket each test, and menuAt opens a
 * table from Home and pages past the pop-up to the menu. tap, texts, find and row read and press
 * views as a user would. Every wait goes through await, which has a 30 s limit.
 */
package com.fenletor.gomenu;

import static com.fenletor.gomenu.OrderingJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenletor.gomenu.adapter.FollowUpAdapter;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.fragment.ComboFragment;
import com.fenletor.gomenu.fragment.FollowUpFragment;
import com.fenletor.gomenu.fragment.LoadOrderFragment;
import com.fenletor.gomenu.fragment.MenuListFragment;
import com.fenletor.gomenu.fragment.PlaceOrderFragment;
import com.fenletor.gomenu.fragment.PopUpFragment;
import com.fenletor.gomenu.fragment.ShowPromotionFragment;
import com.fenletor.gomenu.fragment.UserGuideFragment;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Option;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.PageIndicatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/** Issue 5, jobs 6-8 at an open table: check orders and follow-up, pop-up/promotion/user guide, language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {HostReceivers.RegisteringContext.class, HostReceivers.RegisteredReceiver.class})
public class TableJobsTest {
    // Started before each test and stopped after it.
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = startShop();
    }

    @After
    public void tearDown() throws Exception {
        endProcess(shop);
    }

    // The property is set before the test builds any activity, so it applies to every screen in
    // that test.
    static ShopServer startShop() throws Exception {
        // each screen has its own Context, as on Android (a screen's receivers get it: HostReceivers)
        System.setProperty("robolectric.createActivityContexts", "true");
        return AppHost.startShop();
    }

    /** The app's statics outlive a test in this JVM: end its services and drop what a new process would not have. */
    static void endProcess(ShopServer shop) throws Exception {
        // The app's side is ended before the server it talks to is stopped.
        AppHost.endProcess();
        shop.stop();
    }

    // ---- what the user sees and taps ----------------------------------------------------

    static void await(String what, BooleanSupplier done) {
        // The one time limit, 30 s, used by every wait in both table test classes.
        AppHost.await(what, 30000, done);
    }

    /** Every text shown under a view. */
    static List<String> texts(View v) {
        // Walks the tree depth first, taking a view's own text before its children's. TextViews
        // that are not shown, including those under a hidden parent, are skipped, and a Button
        // counts because it is a TextView. Example: a row showing a name and then "x2" gives
        // [name, "x2", …], which is why index 1 is read as the quantity below.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The text view showing this text, under a view. */
    static View find(View v, String text) {
        // Unlike texts, this does not check isShown, so it can return a hidden view. It returns
        // the first match in depth-first order, or null when there is none.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The row of a list showing a text. */
    static View row(ViewGroup list, String text) {
        // Looks only at the list's direct children, so it sees only rows that have been laid out.
        // On a miss, the error lists every text that the list shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    static void tap(FragmentActivity a, int id) {
        // The 300 ms run lets the app handle the click and whatever it posts before the test looks
        // again.
        a.findViewById(id).performClick();
        AppHost.run(300);
    }

    static String dialogText() {
        // Gives null when no dialog has been shown or the latest one was dismissed, so an earlier
        // dialog never counts. A dialog with no message gives the string "null" through
        // String.valueOf.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** Whether the app has shown (loaded) the image at this server path. */
    static boolean loaded(String path) {
        // Compares against the string form of the cache's keys, so a path counts as loaded once
        // any key contains it.
        return ImageLoader.getInstance().getMemoryCache().keys().toString().contains(path);
    }

    /** Pages through the pop-up images MenuActivity opens with, to the menu. */
    static FragmentActivity pastPopUp(FragmentActivity menu) {
        // On each check, either the menu list is shown, or the pop-up's button is pressed once
        // more, so any number of pop-up pages is paged through.
        await("menu", () -> {
            if (shown(menu) instanceof MenuListFragment) return true;
            menu.findViewById(R.id.button_show_pop_up).performClick();
            return false;
        });
        return menu;
    }

    /** Starts the app and opens a table from Home, leaving the menu. */
    static FragmentActivity menuAt(String table, int people) throws Exception {
        // Opens the table, then pages past the pop-up, so the menu list is shown when this
        // returns.
        return pastPopUp((FragmentActivity) AppHost.openTable(AppHost.startApp(), table, people));
    }

    /** The screen the app restarts into (new language, reload). */
    static FragmentActivity restarted() throws Exception {
        // A language change or a reload starts a new activity rather than recreating this one, so
        // the test has to launch the started intent itself.
        Intent next = AppHost.awaitStartedActivity(30000);
        assertTrue("nothing restarted", next != null);
        return pastPopUp((FragmentActivity) AppHost.launch(next));
    }

    /** Opens the Noodles category from the navigation bar and returns the texts shown. */
    static List<String> noodles(FragmentActivity menu) {
        ((ViewGroup) menu.findViewById(R.id.navigationBar)).getChildAt(1).performClick();
        // Child 1 of the navigation bar is the category the comment above names. The wait ends
        // once any item tile with an add button is in the layout.
        await("menu items", () -> menu.findViewById(R.id.item_add_button) != null);
        return texts(menu.findViewById(R.id.mainFrame));
    }

    // ---- the jobs -----------------------------------------------------------------------

    @Test
    public void checkOrdersListsTheTablesOrdersAndFollowsUpASetDrink() throws Exception {
        // The shop's table 7 gets two A01, one S01 set, and the line S01FU with OPT1. Storing
        // S01FU as the follow-up code in the preferences is what marks that line as a drink still
        // to come.
        shop.openTable("7");
        shop.enterLine("7", "A01", "I", 2, null);
        shop.enterLine("7", "S01", "I", 1, null);
        shop.enterLine("7", "S01FU", "O", 1, "OPT1"); // the set's drink is to follow
        AppHost.app().getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_FOLLOW_UP_CODE, "S01FU").commit();
        FragmentActivity menu = menuAt("7", 2);
        // A deep copy of the set's order line, taken before the follow-up changes anything; the
        // last part of the test builds an adapter over it.
        Item waiting = (Item) ShoppingCartHelper.getOrderList().stream().filter(i -> i.getCode().equals("S01")).findFirst().get().deepCopy();

        tap(menu, R.id.button_check_order);
        await("order list", () -> shown(menu) instanceof LoadOrderFragment);
        ViewGroup list = menu.findViewById(R.id.orderList);
        // One row for each of the three lines entered at the shop.
        await("rows", () -> list.getChildCount() == 3);
        // Index 1 is the first shown text after the item's name, which must begin with the
        // quantity.
        assertTrue(texts(row(list, "拉麵")).get(1).startsWith("x2"));
        row(list, "午市套餐");
        row(list, "S01FU");

        // On the order list, the activity_ok button carries the follow-up label.
        TextView followUp = menu.findViewById(R.id.activity_ok);
        assertEquals(menu.getString(R.string.shopping_cart_follow_up), followUp.getText().toString());
        followUp.performClick();
        await("follow-up list", () -> shown(menu) instanceof FollowUpFragment);
        ViewGroup sets = menu.findViewById(R.id.orderList);
        await("set row", () -> sets.getChildCount() == 1);
        row(sets, "午市套餐").findViewById(R.id.ediitOrder).performClick();
        await("set's options", () -> shown(menu) instanceof ComboFragment);

        // Confirming with no drink chosen must show the not-selected message, formatted with 1 and
        // 1, and stay on the set's options.
        tap(menu, R.id.activity_ok); // no drink chosen yet
        assertEquals(menu.getString(R.string.combo_option_not_selected, 1, 1), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ViewGroup drinks = menu.findViewById(R.id.recyclerView_combo);
        // This set offers two drinks.
        await("drinks", () -> drinks.getChildCount() == 2);
        row(drinks, "熱咖啡").findViewById(R.id.item_add_button).performClick();
        tap(menu, R.id.activity_ok);
        // the last set waiting for its drink is done: the cart opens to send the drink
        await("cart", () -> shown(menu) instanceof PlaceOrderFragment);
        ViewGroup cart = menu.findViewById(R.id.orderList);
        await("cart row", () -> cart.getChildCount() == 1);
        row(cart, "熱咖啡");
        tap(menu, R.id.activity_ok);
        // The chosen drink must be recorded at table 7 under code S01D2.
        await("drink sent to the POS", () -> shop.getOrderedQty("7", "S01D2") == 1);

        // two quick taps on a set's follow-up leave the menu's set as the shop made it (here: up to 2 drinks)
        Option menuDrinks = ShoppingCartHelper.getCatalog().stream().filter(i -> i.getCode().equals("S01")).findFirst().get().getOptionList().get(0);
        // Raised on the catalogue's option, so that a follow-up which changed the menu's set would
        // show up as a different maxQty.
        menuDrinks.maxQty = 2;
        // Built directly over the copy taken earlier, so the two clicks act on a set that is still
        // waiting. The holder gets a plain FrameLayout as its parent.
        FollowUpAdapter followUps = new FollowUpAdapter(menu, List.of(waiting));
        FollowUpAdapter.ItemHolder set = followUps.onCreateViewHolder(new FrameLayout(menu), 0);
        followUps.onBindViewHolder(set, 0);
        set.getOrderFollowUp().performClick();
        set.getOrderFollowUp().performClick();
        assertEquals(2, menuDrinks.maxQty);
    }

    // After the order list is shown, the buffet flag, the last-order time and the time the table
    // was linked are written straight into the client's preferences. Once the view is built again,
    // activity_back2 must be GONE. On the follow-up list, with nothing waiting, rebuilding must
    // not move away from the follow-up screen.
    @Test
    public void aBuffetTablePastItsLastOrderTimeCannotConfirmTheOrder() throws Exception {
        AppHost.app().getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_FOLLOW_UP_CODE, "S01FU").commit();
        FragmentActivity menu = menuAt("12", 2);
        tap(menu, R.id.button_check_order);
        await("order list", () -> shown(menu) instanceof LoadOrderFragment);
        // a buffet whose orders were loaded at midnight and whose last order was at midnight
        Calendar midnight = Calendar.getInstance();
        // Zeroing hour, minute, second and millisecond gives the start of today.
        for (int f : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) midnight.set(f, 0);
        menu.getSharedPreferences("goMenuWSClient", 0).edit().putBoolean("isBuffet", true).putString("lastOrder", "00:00")
                .putLong("tableLinkedTime", midnight.getTimeInMillis()).commit();
        shownAgain(menu);
        assertEquals(View.GONE, menu.findViewById(R.id.activity_back2).getVisibility());

        tap(menu, R.id.activity_ok); // follow up: nothing waits
        await("follow-up list", () -> shown(menu) instanceof FollowUpFragment);
        shownAgain(menu); // its list is empty, yet the order is not confirmed
        assertTrue(shown(menu) instanceof FollowUpFragment);
    }

    /** Another screen over the shown one, then back to it: its view is built again. */
    static void shownAgain(FragmentActivity a) {
        // Replacing the container's content with an empty Fragment on the back stack, then popping
        // it, throws away the shown fragment's view and builds it again, so code that runs when
        // the view is built sees the preferences just written.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.MainActivityUI, new Fragment()).addToBackStack(null).commit();
        AppHost.run(300);
        a.getSupportFragmentManager().popBackStack();
        AppHost.run(300);
    }

    // The table is opened without menuAt, so the pop-up is still shown. It has two pages: the
    // button shows one label on the first page and another on the last, and pressing it on the
    // last page returns to the menu list. The promotion screen pages the same way with its own
    // button. The user guide has a single page, and only the guide image for the current language
    // is loaded.
    @Test
    public void popUpPromotionAndUserGuidePageThroughTheAdvertImages() throws Exception {
        FragmentActivity menu = (FragmentActivity) AppHost.openTable(AppHost.startApp(), "12", 2);
        // Gives the table screen time to show its first fragment.
        AppHost.run(300);
        assertTrue(shown(menu) instanceof PopUpFragment);
        PageIndicatorView dots = menu.findViewById(R.id.tablayout_show_pop_up);
        Button popUp = menu.findViewById(R.id.button_show_pop_up);
        assertEquals(2, dots.getCount());
        assertEquals("下一頁", popUp.getText().toString());
        await("pop-up images", () -> loaded("/promo/popup1.png") && loaded("/promo/popup2.png"));
        tap(menu, R.id.button_show_pop_up);
        // Selection is zero-based, so 1 is the second dot.
        assertEquals(1, dots.getSelection());
        assertEquals("關閉", popUp.getText().toString());
        tap(menu, R.id.button_show_pop_up);
        assertTrue(shown(menu) instanceof MenuListFragment);

        tap(menu, R.id.button_show_promotion);
        assertTrue(shown(menu) instanceof ShowPromotionFragment);
        await("promotion images", () -> loaded("/promo/promo1.png") && loaded("/promo/promo2.png"));
        Button promo = menu.findViewById(R.id.showPromotionButton);
        assertEquals("下一頁", promo.getText().toString());
        tap(menu, R.id.showPromotionButton);
        assertEquals("關閉", promo.getText().toString());
        tap(menu, R.id.showPromotionButton);
        assertTrue(shown(menu) instanceof MenuListFragment);

        tap(menu, R.id.button_user_guide);
        assertTrue(shown(menu) instanceof UserGuideFragment);
        await("guide image", () -> loaded("/guide/guide_zh.png"));
        // The English guide must not be loaded while the screen is in Chinese.
        assertFalse(loaded("/guide/guide_en.png"));
        tap(menu, R.id.userGuideButton); // its only page: close
        assertTrue(shown(menu) instanceof MenuListFragment);
    }

    // The locale popup hides the current language. Choosing English makes the app start a new
    // screen, which restarted() launches, and then the footer button and the category must show
    // English. Drawer position 2 switches to Japanese in the same way, and the user guide then
    // loads the Japanese image.
    @Test
    public void localeMenuAndDrawerSwitchTheScreensLanguage() throws Exception {
        FragmentActivity menu = menuAt("12", 2);
        assertEquals("查看已點", ((Button) menu.findViewById(R.id.button_check_order)).getText().toString());
        assertTrue(noodles(menu).contains("麵類"));

        tap(menu, R.id.button_locale);
        PopupMenu locales = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(locales.getMenu().findItem(R.id.menu_locale_zh).isVisible()); // the current one is not offered
        // The shadow's listener is called directly, as a tap on the English item would.
        shadowOf(locales).getOnMenuItemClickListener().onMenuItemClick(locales.getMenu().findItem(R.id.menu_locale_en));
        menu = restarted();
        assertEquals("Check order", ((Button) menu.findViewById(R.id.button_check_order)).getText().toString());
        assertTrue(noodles(menu).contains("Noodles"));

        ((ListView) menu.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2); // 日本語
        menu = restarted();
        assertEquals("注文履歴", ((Button) menu.findViewById(R.id.button_check_order)).getText().toString());
        assertTrue(noodles(menu).contains("麺類"));
        tap(menu, R.id.button_user_guide);
        await("Japanese guide", () -> loaded("/guide/guide_ja.png"));
    }

    // With PREF_CAN_OPEN_TABLE stored as 1, opening table 5 must give LockActivity. Its drawer has
    // five items: item 1, English, restarts LockActivity, and item 4, Logout, opens the password
    // dialog.
    @Test
    public void lockScreenDrawerItemsMatchItsFiveActions() throws Exception {
        AppHost.app().getSharedPreferences("goMenuConfig", 0).edit().putInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, 1).commit();
        FragmentActivity lock = (FragmentActivity) AppHost.openTable(AppHost.startApp(), "5", 2); // closed: wait for staff
        assertTrue(lock instanceof LockActivity);
        ListView drawer = lock.findViewById(R.id.drawer_list);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("English", drawer.getAdapter().getItem(1));
        drawer.performItemClick(null, 1, 1);
        Intent next = AppHost.awaitStartedActivity(10000);
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        drawer = AppHost.launch(next).findViewById(R.id.drawer_list);
        assertEquals("Logout", drawer.getAdapter().getItem(4));
        drawer.performItemClick(null, 4, 4);
        // There is no assertion after this: the step only has to complete without an exception.
        EditText password = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password);
        password.onEditorAction(EditorInfo.IME_ACTION_NEXT); // the keyboard's Next comes with no key event

        // the lock screen rotates its two adverts; once it is destroyed, no rotation is left posted
        ActivityController<LockActivity> another = Robolectric.buildActivity(LockActivity.class).setup();
        // Message code 0 on advertHandler is the posted rotation. It must exist while the screen
        // is up and be gone after destroy, so no rotation runs on a destroyed screen.
        assertTrue(another.get().advertHandler.hasMessages(0));
        another.pause().stop().destroy();
        assertFalse(another.get().advertHandler.hasMessages(0));
    }
}
