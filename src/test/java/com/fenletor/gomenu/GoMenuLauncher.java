package com.fenletor.gomenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app in its host, Robolectric, as `src/build/run-app.sh` starts it: the application from
 * the manifest, the settings pointed at this machine, the launcher activity, and then each activity
 * and service the app starts, for LAUNCH_SECONDS (default 30). Prints each screen it reaches (its
 * class and texts) and saves a PNG of it under target/screens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GoMenuLauncher {
    private int shots;

    @Test
    public void run() throws Exception {
        AppHost.prepare();
        show(Robolectric.buildActivity(SplashScreen.class).setup().get());
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getenv().getOrDefault("LAUNCH_SECONDS", "30"));
        while (System.currentTimeMillis() < end) {
            Intent next = AppHost.awaitStartedActivity(end - System.currentTimeMillis());
            if (next != null) {
                show(AppHost.launch(next));
            }
        }
        System.out.println("services: " + AppHost.services.keySet());
    }

    private void show(Activity activity) throws Exception {
        AppHost.run(500);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
