package com.fenletor.gomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
}
