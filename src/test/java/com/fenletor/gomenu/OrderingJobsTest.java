/*
 * Robolectric tests on a 1280x800 landscape mdpi screen that open a table, browse the layout-flow
 * menu and add items within the shop's limits, plus package-visible static helpers for other
 * tests. setUp starts the shop server; tearDown ends the app's process state and deletes the
 * advert video and strings files a test may have written. The helpers act as a user would: signIn
 * fills Home's new-order dialog, openMenu launches MenuActivity and clicks past the pop-ups, and
 * text, card, press and qty find views by their shown text. Each tap is followed by 300 ms of
 * AppHost.run. Assertions read the shop's recorded requests, ShoppingCartHelper statics and the
 * goMenuWSClient and goMenuConfig preferences.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenletor.gomenu.adapter.MoumouclubMenuAdapter;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.fragment.ItemSelectFragment;
import com.fenletor.gomenu.fragment.additem.CategoryFragment;
import com.fenletor.gomenu.fragment.additem.adapter.MMCBuffetMenuAdapter;
import com.fenletor.gomenu.freeflow.Flow;
import com.fenletor.gomenu.freeflow.FlowHelper;
import com.fenletor.gomenu.freeflow.FlowOnClickListener;
import com.fenletor.gomenu.freeflow.Page;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.media.PlayItem;
import com.fenletor.media.PlaybackController;
import com.readystatesoftware.viewbadger.BadgeView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shopserver.ShopServer;

/** Issue 5, jobs 1-3: open a table, browse the menu, add items. Helpers shared with CartJobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OrderingJobsTest {
    /**
     * A new shop server for each test; its recorded requests (getLastRequest) and ordered lines
     * are what the assertions check.
     */
    private ShopServer shop;

    /**
     * The shop must be up before any test starts the app, because signing in calls it at once.
     */
    @Before
    public void setUp() throws Exception {
        shop = AppHost.startShop();
    }

    @After
    public void tearDown() throws Exception {
        // App state is ended before the shop stops, so nothing left running in the app calls a
        // server that has already gone.
        endProcess();
        shop.stop();
    }

    /** A class's tests share a JVM: ends what a test's process leaves running (services, broker link, cart, files). */
    static void endProcess() throws Exception {
        AppHost.endProcess();
        // delete() only returns false when a file is missing, so tests that never wrote these
        // files pass through here unharmed.
        for (String f : new String[] {GoMenuConfig.ADVERT_VIDEO, "strings-zh.xml", "strings-en.xml", "strings-ja.xml"}) {
            new File(GoMenuConfig.LOCAL_PROJECT_DIR, f).delete();
        }
    }


    // ---- the user's taps ----------------------------------------------------------------

    /** Types into Home's new-order dialog and signs in. */
    static void signIn(Activity home, String code, String table, String people) {
        // The new-order button opens the dialog; the latest AlertDialog is taken to be that dialog
        // and its three fields are filled.
        home.findViewById(R.id.button_new_order).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.staffcode)).setText(code);
        ((EditText) d.findViewById(R.id.tablenum)).setText(table);
        ((EditText) d.findViewById(R.id.numpeople)).setText(people);
        // The positive button submits; the app checks the entry and either shows an error dialog
        // or starts the next screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short run lets the check or the request begin before the caller asserts.
        AppHost.run(100);
    }

    /** Starts the app, opens a table from Home and closes the shop's pop-up page. */
    static FragmentActivity openMenu(String table, String people) throws Exception {
        Activity home = AppHost.startApp();
        signIn(home, "1234", table, people);
        // Waits up to 30 s for the screen the sign-in starts and fails unless it is MenuActivity.
        Intent next = AppHost.awaitStartedActivity(30000);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity menu = (FragmentActivity) AppHost.launch(next);
        AppHost.run(300);
        // Up to five taps on the pop-up button, stopping as soon as the navigation bar exists. If
        // the bar is still missing and the button is gone, tap fails on the null view.
        for (int i = 0; i < 5 && menu.findViewById(R.id.navigationBar) == null; i++) {
            tap(menu.findViewById(R.id.button_show_pop_up)); // Next ... Close
        }
        return menu;
    }

    /** The shop's texts (strings-*.xml), as the last menu update left them on the tablet. */
    static void shopTexts() throws Exception {
        // The project directory is created if needed; the assertion fails only when it can be
        // neither found nor made.
        File dir = new File(GoMenuConfig.LOCAL_PROJECT_DIR);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (String lang : new String[] {"zh", "en", "ja"}) {
            // Files.copy without a replace option throws when the target exists, which is why
            // endProcess deletes these three files after each test.
            Files.copy(new File("stubs/shop/files/strings-" + lang + ".xml").toPath(), new File(dir, "strings-" + lang + ".xml").toPath());
        }
    }

    /**
     * Fails on a null view, so a missing button is reported as such instead of as a later
     * mismatch.
     */
    static void tap(View v) {
        assertNotNull(v);
        v.performClick();
        AppHost.run(300);
    }

    static String lastDialogMessage() {
        // String.valueOf turns a CharSequence message into a String, so it can be compared with
        // getString results.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Breadth-first over the whole tree. The list grows while it is scanned, so the index loop
     * reaches the children that were added later.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>(List.of(root));
        for (int i = 0; i < out.size(); i++) {
            for (int j = 0; out.get(i) instanceof ViewGroup && j < ((ViewGroup) out.get(i)).getChildCount(); j++) out.add(((ViewGroup) out.get(i)).getChildAt(j));
        }
        return out;
    }

    /** The shown TextView whose text starts with s (the item's name, maybe with its modifiers). */
    static TextView text(Activity a, String s) {
        // Returns the first shown TextView in breadth-first order, so a shorter prefix matches the
        // view that is highest in the tree. Returns null when nothing matches.
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(s)) return (TextView) v;
        }
        return null;
    }

    /** The menu card (or set option card, or cart line) showing this name. */
    static View card(Activity a, String name) {
        // The card is the text's direct parent; its buttons and quantity are found under it by id.
        TextView t = text(a, name);
        assertNotNull(name + " not shown", t);
        return (View) t.getParent();
    }

    static void press(Activity a, String name, int button, int times) {
        // Each press finds the card again, because a tap may rebuild the list.
        for (int i = 0; i < times; i++) tap(card(a, name).findViewById(button));
    }

    static String qty(Activity a, String name) {
        return ((TextView) card(a, name).findViewById(R.id.itemQty)).getText().toString();
    }

    /** Taps a navigation bar button: 0 home, 1 noodles, 2 snacks, 3 drinks, 4 sets, 5 pickup. */
    static void nav(Activity a, int i) {
        tap(((ViewGroup) a.findViewById(R.id.navigationBar)).getChildAt(i));
        // The extra second lets the pager create its pages; without it, card lookups on the new
        // tab find nothing.
        AppHost.run(1000); // the pager gets its pages after a layout pass
    }

    static String badge(Activity a) {
        // The badge is stored as the confirm button's tag, so the cart count is read from it
        // instead of from the view tree.
        return ((BadgeView) a.findViewById(R.id.button_confirm_order).getTag()).getText().toString();
    }

    static Fragment shown(FragmentActivity a) {
        // The fragment in the main container; its tag tells the menu list from the advert screen.
        return a.getSupportFragmentManager().findFragmentById(R.id.MainActivityUI);
    }

    static void publish(String topic, String json) throws Exception {
        // A new client for each message, at QoS 2, so the message does not depend on a connection
        // kept between tests.
        MqttClient c = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        c.connect();
        c.publish(topic, json.getBytes(StandardCharsets.UTF_8), 2, false);
        // The client is disconnected but not closed.
        c.disconnect(); // no close(): Paho 1.2.5 may then fail in its receiver thread
    }

    // ---- job 1: open a table --------------------------------------------------------------

    @Test
    public void openTableChecksTheEntryLinksTheTableLoadsItsOrdersAndOpensTheMenu() throws Exception {
        // The shop holds two A01 from earlier, which the table's order load must bring back.
        shop.enterLine("12", "A01", "I", 2, null); // ordered earlier at the POS
        Activity home = AppHost.startApp();
        // Code 0000 is refused, then an empty table number, then zero people; each shows its own
        // error dialog.
        signIn(home, "0000", "12", "3");
        assertEquals(home.getString(R.string.invalid_password), lastDialogMessage());
        signIn(home, "1234", "", "3");
        assertEquals(home.getString(R.string.request_field_empty), lastDialogMessage());
        signIn(home, "1234", "12", "0");
        assertEquals(home.getString(R.string.invalid_num_of_people), lastDialogMessage());
        // None of the refused entries reached the shop's link call.
        assertNull(shop.getLastRequest("MDLinkTable"));

        File menuXml = new File(GoMenuConfig.LOCAL_PROJECT_DIR, "menu.xml");
        File flow = new File(GoMenuConfig.LOCAL_PROJECT_DIR, "layoutFlow.json");
        // Both files are deleted first, so finding them after sign-in shows the app fetched them
        // again; the && needs both deletions to succeed.
        assertTrue(menuXml.delete() && flow.delete());
        signIn(home, "1234", "12", "3");
        Intent next = AppHost.awaitStartedActivity(30000);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The link call carries the guest count, and the order load asks for table 12.
        assertEquals("3", shop.getLastRequest("MDLinkTable").get("peopleNum"));
        assertEquals("12", shop.getLastRequest("MDLoadTableOrder").get("tableNum"));
        assertTrue(menuXml.isFile() && flow.isFile());
        SharedPreferences ws = home.getSharedPreferences("goMenuWSClient", 0);
        // The open time from the shop is stored in goMenuWSClient; the drinks test relies on a
        // time of 18:30.
        assertEquals("18:30:00", ws.getString("tableOpenTime", ""));
        // The earlier POS line comes back as the order list's first entry, A01 with quantity 2.
        assertEquals("A01x2", ShoppingCartHelper.getOrderList().get(0).getCode() + "x" + ShoppingCartHelper.getOrderList().get(0).getQty());

        Activity menu = AppHost.launch(next);
        assertEquals("12", ((TextView) menu.findViewById(R.id.tableNumber)).getText().toString());
        assertEquals("3", ((TextView) menu.findViewById(R.id.numOfPeople)).getText().toString());
    }

    @Test
    public void aClosedTableWaitsOnTheLockScreenUntilThePosOpensIt() throws Exception {
        // staff set this tablet to wait for the POS to open its table
        AppHost.app().getSharedPreferences("goMenuConfig", 0).edit().putInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, 1).commit();
        Activity home = AppHost.startApp();
        signIn(home, "1234", "7", "4");
        Intent next = AppHost.awaitStartedActivity(30000);
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        // With the preference set to 1, the link call sends canOpenTable "1" and the app shows the
        // lock screen instead of the menu.
        assertEquals("1", shop.getLastRequest("MDLinkTable").get("canOpenTable"));
        Activity lock = AppHost.launch(next);

        // the two promotion slides take turns every 10 s
        ImageView slide = lock.findViewById(R.id.lock_advert);
        // First, second and third colours prove that the two slides alternate: the second differs
        // from the first and the third returns to the first.
        int first = shownColour(slide, 0);
        int second = shownColour(slide, first);
        assertNotEquals(first, second);
        assertEquals(first, shownColour(slide, second));

        // The table is opened at the shop before linkTable arrives, so the app moves on to the
        // menu and stores isOpen true.
        shop.openTable("7"); // the guests are seated at the POS, which tells the tablet
        publish("wo/gm/table/7/", "{\"action\":\"linkTable\",\"tableno\":\"7\",\"pax\":\"4\",\"qrcodepageid\":\"1\"}");
        next = AppHost.awaitStartedActivity(30000);
        assertNotNull(next);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lock.getSharedPreferences("goMenuWSClient", 0).getBoolean("isOpen", false));
    }

    /** Lets the slideshow run until the slide shows a colour other than `previous`. */
    private static int shownColour(ImageView slide, int previous) {
        // Runs up to 20 s of wall-clock time in 200 ms steps and samples pixel (1,1) of the
        // bitmap.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppHost.run(200);
            if (slide.getDrawable() instanceof BitmapDrawable) {
                int c = ((BitmapDrawable) slide.getDrawable()).getBitmap().getPixel(1, 1);
                // A transparent pixel is skipped, so a cleared or unloaded slide never counts as a
                // change. Passing 0 as previous therefore accepts the first visible colour.
                if (Color.alpha(c) != 0 && c != previous) return c;
            }
        }
        throw new AssertionError("the slide did not change");
    }

    // ---- job 2: browse the menu -----------------------------------------------------------

    @Test
    public void theMenuShowsTheFlowPageItsLinksAndEachCategorysItems() throws Exception {
        shopTexts();
        FragmentActivity menu = openMenu("12", "2");
        // Six navigation buttons come from the flow: home, noodles, snacks, drinks, sets and
        // pickup.
        assertEquals(6, ((ViewGroup) menu.findViewById(R.id.navigationBar)).getChildCount());
        // the all-day page "home": a text, an item tile (template 1) and images
        TextView welcome = text(menu, "Welcome 歡迎光臨");
        assertEquals(Color.parseColor("#AA0000"), welcome.getCurrentTextColor());
        assertEquals(android.graphics.Typeface.BOLD, welcome.getTypeface().getStyle());
        assertNotNull(text(menu, "拉麵"));
        assertEquals(Color.parseColor("#222222"), text(menu, "68.00").getCurrentTextColor());
        assertEquals("另收加一服務費", ((TextView) menu.findViewById(R.id.remark)).getText().toString());

        // the banner links to the page "promo"; Back returns
        tap(pageElement(menu, 0));
        assertNotNull(text(menu, "Lunch Set"));
        assertNotNull(text(menu, "103.00")); // 98.00 and the cheapest priced drink
        assertNotNull(text(menu, "Set of the day"));
        tap(menu.findViewById(R.id.back_layout));
        assertNotNull(text(menu, "Welcome"));

        nav(menu, 2); // snacks
        assertEquals("32.00", ((TextView) card(menu, "餃子").findViewById(R.id.itemPrice)).getText().toString());
        assertEquals("價錢", ((TextView) card(menu, "餃子").findViewById(R.id.itemPriceLabel)).getText().toString());
        // The sold-out overlay is visible on the item that is out of stock and invisible on the
        // ones that are in stock.
        assertEquals(View.VISIBLE, card(menu, "炸雞").findViewById(R.id.itemOverlayImage).getVisibility()); // sold out
        assertEquals(View.INVISIBLE, card(menu, "毛豆").findViewById(R.id.itemOverlayImage).getVisibility());
        assertTrue(((ImageView) card(menu, "餃子").findViewById(R.id.itemImage)).getDrawable() != null);
        nav(menu, 3); // drinks: the beer is sold 17:00-23:00 and this table opened at 18:30
        assertNotNull(text(menu, "綠茶"));
        assertNotNull(text(menu, "生啤"));
        // The drinks tab shows only drinks; the snack from the previous tab is gone.
        assertNull(text(menu, "餃子"));

        // the picture of noodles and snacks opens both categories with a category bar
        nav(menu, 0);
        tap(pageElement(menu, 1));
        tap(text(menu, "小食"));
        ViewPager pager = null;
        for (View v : views(menu.findViewById(R.id.mainFrame))) if (v instanceof ViewPager) pager = (ViewPager) v;
        // Tapping the second category's title moves the pager to page 1, while the first
        // category's title stays in the bar.
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(text(menu, "麵類"));

        // an image flow without its image name, and a sold-out item tile of a four-entry template
        FlowOnClickListener none = new FlowOnClickListener() {
            public void buildMenuPager(ArrayList<String> categories, int position) { }
            public void setLayout(Page page, int position) { }
        };
        // A deep copy, so marking it sold out leaves the catalog's item unchanged for later tests.
        Item soldOut = (Item) ShoppingCartHelper.getCatalog().get(0).deepCopy();
        soldOut.setOutOfStock(true);
        Page page = new Page();
        page.setFlow(List.of(new Flow("", "", "", "/eMenuImages/A01.png", 0, 0, 10, 10), new Flow(0, 0, 300, 270, soldOut, 1, null)));
        ViewGroup tile = (ViewGroup) FlowHelper.generateLayoutPage(menu, page, 0, none).getChildAt(1);
        // The sold-out tile adds exactly one ImageView without an id, its overlay, next to its
        // id-bearing views.
        assertEquals(1, views(tile).stream().filter(v -> v instanceof ImageView && v.getId() == View.NO_ID).count());
        // a navigation button without its image name
        Flow button = ShoppingCartHelper.getNavigationList().get(0);
        button.setImageTC("");
        FlowHelper.setNavigationBar(menu, menu.findViewById(R.id.navigationBar), none);
        // The bar now counts 12 children, twice the six counted before it was rebuilt with the
        // blank image name.
        assertEquals(12, ((ViewGroup) menu.findViewById(R.id.navigationBar)).getChildCount());
        // a template's text, sized in pixels of the screen (getViewFromTemplate), keeps that size on a denser screen
        RuntimeEnvironment.setQualifiers("+xhdpi");
        TextView big = new TextView(AppHost.app());
        big.setTextSize(ShoppingCartHelper.pixelsToSp(AppHost.app(), 40f));
        assertEquals(40f, big.getTextSize(), 0.5f);
    }

    /** An element of the layout-flow page shown (the mainFrame's view after its bars and buttons). */
    private static View pageElement(Activity a, int i) {
        // Child 4 of mainFrame holds the flow page; children 0 to 3 are the bars and buttons laid
        // out before it.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.mainFrame)).getChildAt(4)).getChildAt(i);
    }

    // ---- job 3: add items -----------------------------------------------------------------

    @Test
    public void advertPlaylistStepsPastItsEndsWithoutLeavingTheList() throws Exception {
        File a = File.createTempFile("advert", ".mp4"), b = File.createTempFile("advert", ".mp4");
        // The first item names a file that does not exist; the other two are real temp files.
        List<PlayItem> items = new ArrayList<>(List.of(new PlayItem(a + ".gone"), new PlayItem(a.getPath()), new PlayItem(b.getPath())));
        PlaybackController controller = new PlaybackController(); // loop off
        controller.setPlayList(items);
        items.get(2).setPlaying(true);
        // With looping off, stepping past the last item gives null instead of wrapping to the
        // first.
        assertNull(controller.getNextItem()); // the last one has played
        items.get(1).setPlaying(true);
        // Stepping back from the second item skips the missing first file and wraps round to the
        // last item.
        assertEquals(items.get(2), controller.getPreviousItem()); // the first file is gone: round to the last
    }

    @Test
    public void addingItemsKeepsTheShopsLimitsAndShowsTheAdvertOnce() throws Exception {
        FragmentActivity menu = openMenu("12", "1");
        // the shop enables its advert video (config.xml advertEnable) and the tablet holds ad.mp4
        menu.getSharedPreferences("goMenuConfig", 0).edit().putBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, true).commit();
        File ad = new File(GoMenuConfig.LOCAL_PROJECT_DIR, GoMenuConfig.ADVERT_VIDEO);
        // Only the file's path matters below: the test checks the URI given to the VideoView, not
        // what it plays.
        Files.write(ad.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}); // a stand-in: the host's VideoView does not decode

        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 1);
        // The first add on this table opens the advert screen before the guest goes on ordering.
        assertEquals("advert", shown(menu).getTag());
        VideoView video = (VideoView) views(shown(menu).getView()).stream().filter(v -> v instanceof VideoView).findFirst().orElse(null);
        assertNotNull("the advert screen has no video player", video);
        assertEquals(android.net.Uri.fromFile(ad).toString(), shadowOf(video).getVideoURIString());
        tap(menu.findViewById(R.id.skipAdvert));
        // Skipping stops the video; Back then returns to the menu list, with the one tea already
        // in the cart.
        assertEquals(org.robolectric.shadows.ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.run(300);
        assertEquals("menuList", shown(menu).getTag());
        assertEquals("1", badge(menu));

        nav(menu, 3);
        // Tea goes from 1 to 3 on two presses; the third press is refused with the per-item
        // reminder.
        press(menu, "綠茶", R.id.item_add_button, 3); // drinks: at most 3 of each
        assertEquals("menuList", shown(menu).getTag()); // the advert only once
        assertEquals(String.format(menu.getString(R.string.shopping_cart_max_qty_remind), "綠茶", 3), lastDialogMessage());
        assertEquals("3", qty(menu, "綠茶"));
        press(menu, "綠茶", R.id.item_minus_button, 1);
        assertEquals("2", qty(menu, "綠茶"));
        press(menu, "綠茶", R.id.item_add_button, 1);

        nav(menu, 2);
        // One guest allows 3 free items, so the fourth press is refused, leaving 3 teas and 3
        // beans, 6 in all.
        press(menu, "毛豆", R.id.item_add_button, 4); // free items: 3 a head
        assertEquals(String.format(menu.getString(R.string.shopping_cart_max_qty_buffet_remind), 3), lastDialogMessage());
        assertEquals("3", qty(menu, "毛豆"));
        // 6 + 2 dumplings reach the 8-item cap, so the third press is refused and the badge reads
        // 8.
        press(menu, "餃子", R.id.item_add_button, 3); // 8 items an order
        assertEquals(String.format(menu.getString(R.string.shopping_cart_max_total_qty_remind), 8), lastDialogMessage());
        assertEquals("2", qty(menu, "餃子"));
        assertEquals("8", badge(menu));

        // Removing the beans and dumplings leaves only the 3 teas.
        press(menu, "毛豆", R.id.item_minus_button, 3);
        press(menu, "餃子", R.id.item_minus_button, 2);
        nav(menu, 1);
        // Three ramen bring the cart to 36.00 + 204.00 = 240.00; a fourth would make 308.00, above
        // the 300 allowed for one guest.
        press(menu, "拉麵", R.id.item_add_button, 4); // 300 a head: 36.00 + 3 x 68.00, not a 4th
        assertEquals(String.format(menu.getString(R.string.shopping_cart_max_amt_remind),
                com.fenletor.gomenu.core.ResourcesHelper.getStrings().get("currency"), 300), lastDialogMessage());
        assertEquals("3", qty(menu, "拉麵"));
        assertEquals("6", badge(menu));

        // the advert again (next guest); Back leaves it before the video ends
        menu.getSharedPreferences("goMenuConfig", 0).edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false).commit();
        nav(menu, 2);
        press(menu, "毛豆", R.id.item_add_button, 1);
        video = (VideoView) views(shown(menu).getView()).stream().filter(v -> v instanceof VideoView).findFirst().orElse(null);
        // Back leaves the advert screen and stops the video that is still playing.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.run(300);
        assertEquals("menuList", shown(menu).getTag());
        assertEquals(org.robolectric.shadows.ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void addItemScreensKeepThePerTableLimitAndTheirListsWhenRecreated() throws Exception {
        // Loads the catalog so the helpers have a menu, even an empty one.
        ShoppingCartHelper.getCatalog(); // a menu is loaded (an empty one)
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity a = screen.get();
        // the table ordered 2 soups and 5 others; soups are limited to 3 a table
        a.getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER, "M01:3").commit();
        Item soup = new Item("M01", "I", "Soup", "Soup", 1000, 1000, "M", "file:///none/M01.png", "/eMenuImages/M01.png", 10, "", "", "", "");
        for (String[] line : new String[][] {{"M01", "2"}, {"X01", "5"}}) {
            Item ordered = new Item(line[0], "I", "", "", 1000, 1000, "M", "", "", 10, "", "", "", "");
            ordered.setQty(Integer.parseInt(line[1]));
            ShoppingCartHelper.getOrderList().add(ordered);
        }
        MMCBuffetMenuAdapter adapter = new MMCBuffetMenuAdapter(a, new ArrayList<>(List.of(soup)), a);
        MMCBuffetMenuAdapter.MMCBuffetMenuViewHolder row;
        Locale shown = Locale.getDefault();
        // The French locale is set only while the row is created and bound; finally restores the
        // default even when binding throws.
        Locale.setDefault(Locale.FRENCH); // a language with no image of its own
        try {
            row = adapter.createViewHolder(new FrameLayout(a), 0);
            adapter.bindViewHolder(row, 0);
        } finally {
            Locale.setDefault(shown);
        }
        row.itemView.findViewById(R.id.item_add_button).performClick();
        row.itemView.findViewById(R.id.item_add_button).performClick();
        assertEquals(1, ShoppingCartHelper.getItemQuantity(soup));
        // The order list is static, so it is cleared before the fragments below use it.
        ShoppingCartHelper.getOrderList().clear();

        // the add-item screens come back after a rotation with their lists
        ItemSelectFragment soups = new ItemSelectFragment();
        soups.init(new ArrayList<>(), ItemSelectFragment.ADD_SOUP);
        Category noodles = new Category("Noodles");
        noodles.id = "A";
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, soups, "soups")
                .add(android.R.id.content, CategoryFragment.newInstance(List.of(noodles), new ArrayList<>(), 0), "categories").commitNow();
        // Recreating the activity rebuilds both fragments; their lists must survive, with no rows
        // but the ADD_SOUP type, and the Noodles tab restored.
        a = screen.recreate().get();
        RecyclerView list = a.getSupportFragmentManager().findFragmentByTag("soups").getView().findViewById(R.id.menuListView);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(ItemSelectFragment.ADD_SOUP, list.getAdapter().getItemViewType(0));
        TabLayout tabs = a.getSupportFragmentManager().findFragmentByTag("categories").getView().findViewById(R.id.tablayout_category);
        assertEquals("Noodles", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void aPerItemCapAndATableLimitStopAddsOnTheMenuLists() throws Exception {
        // One ramen ordered earlier counts against the ramen's table limit below.
        shop.enterLine("12", "A01", "I", 1, null); // one ramen ordered earlier
        File picture = new File(GoMenuConfig.LOCAL_IMAGES_DIR, "A01.png"); // the tablet holds the ramen's picture
        assertTrue(picture.getParentFile().isDirectory() || picture.getParentFile().mkdirs());
        // The ramen's picture is copied so the item reports that its image exists;
        // REPLACE_EXISTING allows an earlier copy to remain.
        Files.copy(new File("stubs/shop/eMenuImages/A01.png").toPath(), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FragmentActivity menu = openMenu("12", "2");
        // staff cap green tea and ramen at 2 (maxQtyPerOrderItemFilter); the drinks' own cap stays 3
        menu.getSharedPreferences("goMenuConfig", 0).edit().putString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER, "C01:2,A01:2").commit();
        nav(menu, 3);
        press(menu, "綠茶", R.id.item_add_button, 3);
        assertEquals(String.format(menu.getString(R.string.shopping_cart_max_qty_remind), "綠茶", 2), lastDialogMessage());
        assertEquals("2", qty(menu, "綠茶"));

        // the club's dish and soup lists, on a tablet in French: the ramen ordered earlier counts to its table limit
        Item ramen = ShoppingCartHelper.getCatalog().stream().filter(i -> i.getCode().equals("A01")).findFirst().get();
        assertTrue(ramen.getImageExist());
        Locale shown = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try {
            MoumouclubMenuAdapter list = new MoumouclubMenuAdapter(List.of(ramen), menu);
            MoumouclubMenuAdapter.BaseViewHolder dish = list.createViewHolder(new FrameLayout(menu), 0);
            list.bindViewHolder(dish, 0);
            // Ordered 1 plus 1 added reaches the limit of 2, so the second press is refused and
            // the cart holds 1.
            for (int i = 0; i < 2; i++) tap(dish.itemView.findViewById(R.id.item_add_button));
            assertEquals(1, ShoppingCartHelper.getItemQuantity(ramen));
            assertEquals(String.format(menu.getString(R.string.shopping_cart_max_qty_remind), ramen.getDesc(), 2), lastDialogMessage());
            // Mode 1 binds the same ramen as a soup-list row, still in French.
            list.setMode(1);
            list.bindViewHolder(list.createViewHolder(new FrameLayout(menu), 1), 0);
        } finally {
            // The locale and the copied picture are restored and removed even when an assertion
            // fails.
            Locale.setDefault(shown);
            picture.delete();
        }
    }
}
