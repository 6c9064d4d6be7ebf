/*
 * Checks a first start against the sample shop server. setUp starts the shop before each test and
 * tearDown stops it. The test runs the app from its splash to Home, then compares the downloaded
 * files, the stored shop code and the size of the loaded catalog.
 */
package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ShopStartTest {
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = AppHost.startShop();
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void splashDownloadsTheShopFilesAndOpensHomeWithTheMenu() throws Exception {
        Activity home = AppHost.startApp();
        assertTrue(home instanceof HomeActivity);
        for (String name : new String[] {"config.xml", "menu.xml", "adverts.xml", "callService.json", "layoutFlow.json"}) {
            File f = new File(GoMenuConfig.LOCAL_PROJECT_DIR + "/" + name);
            // Each downloaded file must match its stub in length, and the file name is the
            // assertion message, so a failure names the file that differs.
            assertEquals(name, new File("stubs/shop/files/" + name).length(), f.length());
        }
        assertEquals("DEMO01", home.getSharedPreferences("goMenuConfig", 0).getString(GoMenuConfig.PREF_SHOP_CODE, ""));
        assertTrue(ShoppingCartHelper.getCatalog().size() > 5);
    }
}
