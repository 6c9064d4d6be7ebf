/*
 * Sets up process-wide services when the app starts. onCreate creates the app configuration,
 * starts ACRA crash reporting with a custom sender, installs a crash handler that schedules the
 * splash screen to reopen, and finally configures the image loader and default font. The pending
 * intent built in onCreate is shared with the crash handler, so it has to exist before any
 * uncaught exception arrives.
 */
package com.fenletor.gomenu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.fenletor.acra.YourOwnSender;
import com.fenletor.gomenu.core.GoMenuConfig;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * ACRA.init in onCreate reads its settings from this annotation on the application class.
 */
@ReportsCrashes(formKey = "")
public class GoMenuApplication extends MultiDexApplication {
	public static final String TAG = GoMenuApplication.class.getSimpleName();

    public static final String SUBMIT_LOG_URL = "/service.ashx" +
            "?action=saveDeviceLog";
    public static final String LOG_ACTION_CRUSH_REPORT = "crushReport";
    PendingIntent mPendingIntent;
	/**
	 * Holds the default handler that was in place before onCreate replaced it. The replacement
	 * forwards each crash to it, so the earlier behaviour still runs.
	 */
	Thread.UncaughtExceptionHandler handler;

	/**
	 * Builds display defaults for every image load, then initialises the singleton loader and the
	 * default font. onCreate calls it once, as its last step.
	 */
	public static void initImageLoader(Context context) {
        File logoFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.DEFAULT_ICON_FILE_NAME);
        Drawable icon = Drawable.createFromPath(logoFile.getPath());

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory at the cost of
        // transparency.
        builder.cacheInMemory(true)
               .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(200))
   				.imageScaleType(ImageScaleType.EXACTLY)
   				.bitmapConfig(Bitmap.Config.RGB_565);
        // If a logo file is present on disk, it replaces the bundled drawables as the placeholder
        // for empty URIs and failed loads.
        if (logoFile.exists()) {
            builder.showImageForEmptyUri(icon)
                    .showImageOnFail(icon);
        } else {
            builder.showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error);
        }
        DisplayImageOptions options = builder.build();

        // Five low-priority worker threads take tasks in arrival order, and the memory cache keeps
        // only one decoded size per image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .threadPriority(Thread.MIN_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(5)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

        // Calligraphy Config
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
	}

	@Override
	public void onCreate() {
		super.onCreate();
        GoMenuConfig.newInstance(getApplicationContext());

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		YourOwnSender yourOwnSender = new YourOwnSender();
        ACRA.getErrorReporter().setReportSender(yourOwnSender);

        mPendingIntent = PendingIntent.getActivity(GoMenuApplication.this.getApplicationContext(), 0, new Intent(
                GoMenuApplication.this.getApplicationContext(), SplashScreen.class),
                1);

        handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.d(TAG, "", ex);
				handler.uncaughtException(thread, ex);
                // schedule a restart of the splash screen, then terminate
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake the device. The splash screen is
                // scheduled 2000 ms ahead, so it starts in a new process after System.exit ends
                // this one.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis()+2000, mPendingIntent);
				System.exit(2);
			}
		});
		// Create global configuration and initialize ImageLoader with this configuration
		initImageLoader(getApplicationContext());
	}

}
