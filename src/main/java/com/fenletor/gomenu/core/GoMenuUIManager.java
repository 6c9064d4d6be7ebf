/*
 * Provides static UI helpers for the menu app: building and tracking alert dialogs, swapping
 * fragments into the main container, running the login, reload and logout flows, scheduling daily
 * update and reboot alarms, self-updating the APK and refreshing cart badges. Two static fields
 * hold shared state: dialogList collects dialogs so clearDialogList can close them before an
 * activity is finished, and pendingReload defers a menu reload while the cart holds items. Network
 * flows chain asynchronous tasks through ResponseListener callbacks, where each success callback
 * starts the next task. An ExecuteTimeoutReceiver wraps each chain; its listener is registered
 * before setTimeout arms it, and the callbacks call stop() once an outcome is known. Most methods
 * cast the Context to Activity, so they need an activity context.
 */
package com.fenletor.gomenu.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.TimePreference;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.GoMenuAdminActivity;
import com.fenletor.gomenu.GoMenuPreferenceActivity;
import com.fenletor.gomenu.HomeActivity;
import com.fenletor.gomenu.LockActivity;
import com.fenletor.gomenu.MMCTablePreferenceActivity;
import com.fenletor.gomenu.MenuActivity;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.ScheduleRebootReceiver;
import com.fenletor.gomenu.ScheduleUpdateReceiver;
import com.fenletor.gomenu.SplashScreen;
import com.fenletor.gomenu.fragment.FollowUpFragment;
import com.fenletor.gomenu.fragment.LoadOrderFragment;
import com.fenletor.gomenu.fragment.PlaceOrderFragment;
import com.fenletor.gomenu.fragment.PreOrderFragment;
import com.fenletor.gomenu.fragment.AdvertFragment;
import com.fenletor.gomenu.network.NetworkHelper;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.monitor.client.core.WebGoDatabase;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * All members are static, so every activity in the process shares the same dialog list and reload
 * flag; nothing here is tied to one activity's lifetime except the Context passed into each call.
 */
@SuppressLint("NewApi")
public class GoMenuUIManager {
	private static final String TAG = GoMenuUIManager.class.getSimpleName();

	// dialog list
	private static List<AlertDialog> dialogList = new Vector<>();

	/**
	 * Set by notifyReload when the cart is not empty, read by doPendingReload, and cleared only by
	 * processReload(Context, ResponseListener) or setPendingReloadOff. Because it is static it
	 * outlives the activity that set it.
	 */
	private static boolean pendingReload;

	/**
	 * Uses the error title resource and a cancelable dialog whose OK button has no listener, so
	 * pressing it just closes the dialog; the dialog is shown at once and tracked in dialogList.
	 */
	public static AlertDialog openErrorDialog(Context vContext, Object vMessage) {
		return openDialog(vContext, R.string.dialog_title_error, vMessage);
	}

	/**
	 * Same error dialog, but after dismissSeconds it is closed automatically and dismissHandler,
	 * if given, receives one empty message just before that close.
	 */
	public static AlertDialog openErrorDialog(Context vContext, Object vMessage, final int dismissSeconds, final Handler dismissHandler) {
		return openDialog(vContext, R.string.dialog_title_error, vMessage, true, null, false, dismissSeconds, dismissHandler, true);
	}

	/**
	 * The shorter overloads only fill defaults and delegate downward: cancelable, no OK listener,
	 * no Cancel button, dismissSeconds -1 meaning no timer, and shown immediately.
	 */
	public static AlertDialog openDialog(Context vContext, Object vTitle, Object vMessage) {
		return openDialog(vContext, vTitle, vMessage, true, null);
	}

	public static AlertDialog openDialog(Context vContext, Object vTitle, Object vMessage, boolean isCancelable, DialogInterface.OnClickListener postiveButtonOnClickLister) {
		return openDialog(vContext, vTitle, vMessage, isCancelable, postiveButtonOnClickLister, false);
	}

	public static AlertDialog openDialog(Context vContext, Object vTitle, Object vMessage, boolean isCancelable, DialogInterface.OnClickListener postiveButtonOnClickLister,
			boolean hasNegativeButton) {
		return openDialog(vContext, vTitle, vMessage, isCancelable, postiveButtonOnClickLister, hasNegativeButton, -1, null, true);
	}

	/**
	 * vTitle and vMessage may each be a string resource id (Integer) or literal text (String); any
	 * other type, null included, leaves that part of the dialog unset. The created dialog is added
	 * to dialogList whether or not isShow is true. Any exception is logged and null is returned,
	 * so callers that use the result must check for null.
	 */
	public static AlertDialog openDialog(Context vContext, Object vTitle, Object vMessage, boolean isCancelable, DialogInterface.OnClickListener postiveButtonOnClickLister,
			boolean hasNegativeButton, final int dismissSeconds, final Handler dismissHandler, boolean isShow) {
		try {

			// The OK button is always present; with a null listener the platform simply dismisses
			// the dialog when it is pressed.
			AlertDialog.Builder builder = new AlertBuilder(vContext).setCancelable(isCancelable).setPositiveButton(R.string.dialog_ok, postiveButtonOnClickLister);
			if (hasNegativeButton)
				builder.setNegativeButton(R.string.dialog_cancel, null);
			if (vTitle instanceof Integer) {
				builder.setTitle((int) vTitle);
			} else if (vTitle instanceof String) {
				builder.setTitle((String) vTitle);
			}
			if (vMessage instanceof Integer) {
				builder.setMessage((int) vMessage);
			} else if (vMessage instanceof String) {
				builder.setMessage((String) vMessage);
			}
			final AlertDialog alertDialog = builder.create();
			if (isShow)
				alertDialog.show();
			// If show() throws, control jumps to the catch before this line, so a dialog that
			// failed to show is not tracked and the caller gets null.
			dialogList.add(alertDialog);

			// Only -1 disables the timer; any other value, zero included, schedules a close.
			// Example: dismissSeconds 5 posts the runnable with a delay of 5 * 1000 = 5000 ms.
			if (dismissSeconds != -1) {
				// new Handler() binds to the calling thread's Looper, so this branch must be
				// reached on a thread that has one, normally the UI thread.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// This runnable only runs when the time expires, because a manual close
						// triggers the dismiss listener below, which removes it; so the handler
						// message signals a timeout, not an ordinary close.
						if (dismissHandler != null)
							dismissHandler.sendMessage(dismissHandler.obtainMessage());
						alertDialog.dismiss();
					}
				}, dismissSeconds * 1000);

				// Removing every callback on dismiss stops the delayed runnable from sending a
				// late message or dismissing a dialog the user already closed.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						handler.removeCallbacksAndMessages(null);
					}
				});
			}

			return alertDialog;
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		return null;
	}

	/**
	 * Shows a title-less dialog holding one image that closes when tapped and blurs the activity
	 * behind it while open. imgObject is either a drawable resource id (Integer) or an image URI
	 * string loaded asynchronously by Universal Image Loader; any other non-null type fails the
	 * String cast. The dialog is not added to dialogList.
	 */
	public static Dialog openImageDialog(final Activity vContext, Object imgObject) {
		final ImageLoader imgLoader = ImageLoader.getInstance();
		final Dialog dialog = new Dialog(vContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ImageView imageView = new ImageView(vContext);
		imageView.setAdjustViewBounds(true);
		if (imgObject instanceof Integer) {
			imageView.setImageResource((Integer) imgObject);
		} else {
			imgLoader.displayImage((String) imgObject, imageView);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(imageView);
		dialog.show();

		// The size is set after show(), when the window exists. Example: a display 1280 px wide
		// gives (int)(1280 * 0.7) = 896 px width, while the height wraps the image.
		Point p = new Point();
		vContext.getWindowManager().getDefaultDisplay().getSize(p);
		int width = (int) (p.x * 0.7);

		dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);

		// Blur is switched off on every way the dialog can close, whether by tapping the image or
		// by Back.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				enableBlur(vContext, false);
			}
		});

		// Blur is enabled after the dialog is shown, so the activity content behind it is what
		// gets blurred.
		enableBlur(vContext, true);
		return dialog;
	}

	/**
	 * Looks the blurView id up by name at runtime, so layouts without such an id are skipped:
	 * getIdentifier returns 0 when the package defines no id with that name. Enabling makes the
	 * BlurView visible and sets it to blur the activity's content view at radius 12, drawing the
	 * window background behind it; disabling only hides the view and leaves that setup in place.
	 */
	private static void enableBlur(final Activity vContext, boolean isEnable) {
		int resId = vContext.getResources().getIdentifier("blurView", "id", vContext.getPackageName());
		if (resId == 0)
			return;

		BlurView blurView = (BlurView) vContext.findViewById(resId);
		if (isEnable) {
			blurView.setVisibility(View.VISIBLE);

			final View rootView = vContext.getWindow().getDecorView();
			ViewGroup contentView = (ViewGroup) rootView.findViewById(android.R.id.content);
			final Drawable windowBackground = rootView.getBackground();

			blurView.setupWith(contentView)
					.windowBackground(windowBackground)
					.blurAlgorithm(new RenderScriptBlur(vContext))
					.blurRadius(12);
		} else {
			blurView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Recreates the list if it has become null and returns the live shared list itself, so dialogs
	 * a caller adds to it, as openLinkMobile does, are closed by clearDialogList too.
	 */
	public static List<AlertDialog> getDialogList() {
		if (dialogList == null) {
			dialogList = new Vector<AlertDialog>();
		}
		return dialogList;
	}

	/**
	 * Each dismiss has its own try so one dialog whose window is already gone does not stop the
	 * rest from closing; the list is emptied afterwards whatever happened. Callers in this class
	 * run it just before finishing an activity or starting a new screen.
	 */
	public static void clearDialogList() {
		for (AlertDialog dialog : dialogList) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dialogList.clear();
	}

	/**
	 * Focus is requested at once, but the keyboard request is queued on the view itself 200 ms
	 * later, letting the focus change settle first; flag 0 asks for a plain, explicit show.
	 */
	public static void showSoftKeyboard(final Context context, final EditText editText) {
		editText.requestFocus();
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (keyboard != null)
					keyboard.showSoftInput(editText, 0);
			}
		}, 200);
	}

	public static void changeLocale(Context vContext, String language) {
		changeLocale(vContext, language, true);
	}

	/**
	 * Sets both the JVM default locale and the resources configuration, so strings loaded
	 * afterwards use the new language while views already inflated keep their old text; that is
	 * why isReload finishes the activity and starts it again with its own intent. With isReload
	 * true, vContext must be an Activity or the cast fails. The toast shows the locale name,
	 * rendered in the newly set default locale.
	 */
	public static void changeLocale(Context vContext, String language, boolean isReload) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = vContext.getResources().getConfiguration();
		config.locale = locale;
		vContext.getResources().updateConfiguration(config, vContext.getResources().getDisplayMetrics());

		if (isReload) {
			// reload this Activity to change locale
			Activity activity = (Activity) vContext;
			Intent refresh = activity.getIntent();
			// setFlags replaces any flags the original intent carried; CLEAR_TOP removes
			// activities stacked above an existing instance of the target.
			refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Dialogs are closed before finish so none stays attached to the window of the
			// activity being torn down.
			clearDialogList();
			activity.finish();
			activity.startActivity(refresh);
		}

		Toast.makeText(vContext, locale.getDisplayName(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces whatever is in the MainActivityUI container with the order-placement fragment,
	 * tagged shoppingCart, and records the change on the back stack under menuListBackStack so
	 * Back returns to the menu. scanPreorder, showAdvertImage and followUpOrder use the same
	 * pattern with a different fragment and tag.
	 */
	public static void confirmOrder(final FragmentManager fragmentManager) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.MainActivityUI, new PlaceOrderFragment(), "shoppingCart");
		transaction.addToBackStack("menuListBackStack");

		transaction.commit();
	}

	/**
	 * Fetches the table's current order from the server first and shows the order-list fragment
	 * only once that call succeeds. A failure shows an error dialog whose text is the template
	 * looked up by key in ResourcesHelper's string map with errorMessage substituted. Each
	 * callback stops the timeout receiver so it cannot fire after the outcome is known.
	 */
	public static void checkOrder(final FragmentManager fragmentManager, final FragmentActivity activity) {
		try {
			ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(activity);
			// ConnectionTask is an AsyncTask and an instance can be executed only once, so a fresh
			// task is built on each call.
			final PointsoftWSClient.ConnectionTask connTask = new PointsoftWSClient.ConnectionTask(activity, PointsoftWSClient.MD_LOAD_TABLE_ORDER);
			connTask.setResponseListener(new ResponseListener() {
				@Override
				public void responseSuccessfully() {
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(R.id.MainActivityUI, new LoadOrderFragment(), "orderList");
					transaction.addToBackStack("menuListBackStack");
					transaction.commit();

					executeTimeoutReceiver.stop();
				}

				@Override
				public void responseFailed(String errorMessage) {
					openErrorDialog(activity, String.format(ResourcesHelper.getStrings().get("submit_order_error_message").toString(), errorMessage));
					executeTimeoutReceiver.stop();
				}

				@Override
				public void onCancelled() {
					executeTimeoutReceiver.stop();
				}
			});

			// On timeout only a task still running is cancelled, with its progress dialog closed
			// and a timeout error shown; a task that already finished is left alone, and the
			// receiver is stopped in both cases.
			executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
				@Override
				public void onTimeout() {
					try {
						if (connTask.getStatus() == AsyncTask.Status.RUNNING) {
							if (connTask.dialog != null && connTask.dialog.isShowing()) {
								connTask.dialog.dismiss();
							}
							connTask.cancel(true);

							openErrorDialog(activity, R.string.timeout_error);
						}
						executeTimeoutReceiver.stop();
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			});

			// The task starts first and the timer is armed right after, with the timeout listener
			// already registered above.
			connTask.execute();
			executeTimeoutReceiver.setTimeout();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Same fragment swap as confirmOrder, using the pre-order scanning fragment tagged scanner.
	 */
	public static void scanPreorder(final FragmentManager fragmentManager) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.MainActivityUI, new PreOrderFragment(), "scanner");
		transaction.addToBackStack("menuListBackStack");
		transaction.commit();
	}

	/**
	 * Same fragment swap as confirmOrder, using the advert fragment tagged advert.
	 */
	public static void showAdvertImage(final FragmentManager fragmentManager) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.MainActivityUI, new AdvertFragment(), "advert");
		transaction.addToBackStack("menuListBackStack");
		transaction.commit();
	}

	/**
	 * Passes a null activity, which selects the branch that shows the follow-up fragment
	 * immediately without any server call.
	 */
	public static void followUpOrder(final FragmentManager fragmentManager) {
		followUpOrder(fragmentManager, null);
	}

	/**
	 * With an activity, the table order is reloaded through the same guarded pattern as checkOrder
	 * and the follow-up fragment appears only after success; without one, the fragment is swapped
	 * in straight away.
	 */
	public static void followUpOrder(final FragmentManager fragmentManager, final FragmentActivity activity) {
		if (activity != null) {
			try {
				ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(activity);
				final PointsoftWSClient.ConnectionTask connTask = new PointsoftWSClient.ConnectionTask(activity, PointsoftWSClient.MD_LOAD_TABLE_ORDER);
				connTask.setResponseListener(new ResponseListener() {
					@Override
					public void responseSuccessfully() {
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.MainActivityUI, new FollowUpFragment(), "followUp");
						transaction.addToBackStack("menuListBackStack");
						transaction.commit();

						executeTimeoutReceiver.stop();
					}

					@Override
					public void responseFailed(String errorMessage) {
						openErrorDialog(activity, String.format(ResourcesHelper.getStrings().get("submit_order_error_message").toString(), errorMessage));
						executeTimeoutReceiver.stop();
					}

					@Override
					public void onCancelled() {
						executeTimeoutReceiver.stop();
					}
				});

				executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
					@Override
					public void onTimeout() {
						try {
							if (connTask.getStatus() == AsyncTask.Status.RUNNING) {
								if (connTask.dialog != null && connTask.dialog.isShowing()) {
									connTask.dialog.dismiss();
								}
								connTask.cancel(true);

								openErrorDialog(activity, R.string.timeout_error);
							}
							executeTimeoutReceiver.stop();
						} catch (Exception e) {
							Log.e(TAG, e.toString(), e);
						}
					}
				});

				connTask.execute();
				executeTimeoutReceiver.setTimeout();
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		} else {

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.MainActivityUI, new FollowUpFragment(), "followUp");
			transaction.addToBackStack("menuListBackStack");
			transaction.commit();
		}
	}

	/**
	 * Cancels any existing update alarm, then schedules a daily repeating one at the stored time,
	 * whose hour and minute TimePreference extracts. If that time has already passed today, the
	 * first alarm moves to tomorrow. Example: a stored time read as hour 3, minute 30, checked at
	 * 10:00 gives a first alarm tomorrow at 03:30 and then one every AlarmManager.INTERVAL_DAY.
	 */
	public static void setScheduleUpdate(Context context) {
		ScheduleUpdateReceiver scheduleUpdate = new ScheduleUpdateReceiver();
		scheduleUpdate.cancelSchedule(context);

		SharedPreferences configPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		String scheduleUpdateTime = configPref.getString(GoMenuConfig.PREF_SCHEDULE_UPDATE_TIME, GoMenuConfig.DEF_SCHEDULE_UPDATE_TIME);

		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		// Only the seconds are zeroed; set() leaves MILLISECOND as getInstance filled it, so the
		// target keeps the current millisecond fraction.
		cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), TimePreference.getHour(scheduleUpdateTime), TimePreference.getMinute(scheduleUpdateTime), 0);

		// The comparison is strict, so a target equal to now to the millisecond stays on today.
		if (cal.getTimeInMillis() > cal2.getTimeInMillis()) {
			// set alarm for tomorrow
			cal2.add(Calendar.DATE, 1);
		}

		// set the alarm for particular time
		scheduleUpdate.setSchedule(context, cal2, AlarmManager.INTERVAL_DAY);
	}

	/**
	 * The preference holds a comma-separated list of reboot times. The loop picks the first entry,
	 * in list order, that is still ahead today; if none is ahead, the first entry moved to
	 * tomorrow is used. Example: entries read as 02:00 and 14:00, checked at 10:00: 02:00 has
	 * passed and becomes the tomorrow backup, 14:00 is ahead and is scheduled; at 20:00 both have
	 * passed, so tomorrow 02:00 is scheduled. The old alarm is cancelled even when nothing new is
	 * scheduled.
	 */
	public static void setScheduleReboot(Context context) {
		ScheduleRebootReceiver scheduleRebootReceiver = new ScheduleRebootReceiver();
		scheduleRebootReceiver.cancelSchedule(context);

		SharedPreferences configPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		String scheduleRebootTime = configPref.getString(GoMenuConfig.PREF_SCHEDULE_REBOOT_TIME, GoMenuConfig.DEF_SCHEDULE_REBOOT_TIME);
		// Splitting an empty string yields a single empty element, so an empty setting lands in
		// times[0] and the check below schedules nothing.
		String[] times = scheduleRebootTime.split(",");

		if (!times[0].isEmpty()) {
			boolean isInFuture = false;
			Calendar calBackUp = null;
			Calendar cal2 = null;
			for (int i = 0; i < times.length; i++) {
				Calendar curCal = Calendar.getInstance();
				cal2 = Calendar.getInstance();
				cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), TimePreference.getHour(times[i]), TimePreference.getMinute(times[i]), 0);

				if (curCal.getTimeInMillis() < cal2.getTimeInMillis()) {
					// configured reboot time in the future
					isInFuture = true;
					// get first future calendar
					break;
				} else {
					// Only the first past entry is kept as the backup; later past entries still
					// overwrite cal2 but never calBackUp.
					if (calBackUp == null) {
						// set alarm for tomorrow, when all configure times are ran
						cal2.add(Calendar.DATE, 1);
						calBackUp = cal2;
					}
				}
			}

			// cal2 holds the entry that broke the loop only when isInFuture is true; otherwise it
			// is just the last entry tried, which is why the backup is used instead.
			if (isInFuture) {
				scheduleRebootReceiver.setSchedule(context, cal2, AlarmManager.INTERVAL_DAY);
			} else {
				scheduleRebootReceiver.setSchedule(context, calBackUp, AlarmManager.INTERVAL_DAY);
			}
		}

		Log.i(TAG, "setScheduleReboot: " + times.toString());
	}

	/**
	 * Uses the background image file in the local project directory when it exists. That image is
	 * decoded asynchronously, so the view receives its background only when loading completes;
	 * without the file the view is painted white immediately.
	 */
	public static void setLayoutBackground(final Context context, final View view) {
		final ImageLoader imgLoader = ImageLoader.getInstance();
		File layoutImage = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.LAYOUT_BACKGROUND_IMAGE);
		if (layoutImage.exists()) {
			imgLoader.loadImage(layoutImage.toURI().toString().replaceFirst(":/", ":///"), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View viewLoading, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, viewLoading, loadedImage);
					view.setBackground(new BitmapDrawable(context.getResources(), loadedImage));
				}
			});
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Accepts either the target password or the built-in admin password from resources; on success
	 * it closes tracked dialogs, finishes the current activity and opens the preferences screen.
	 * vContext must be an Activity because of the casts.
	 */
	public static void validatePasswordThenOpenPref(Context vContext, String vTargetPassword, String vInputPassword) {
		if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			Intent intent = new Intent(vContext, GoMenuPreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			clearDialogList();
			((Activity) vContext).finish();
			vContext.startActivity(intent);
		}
	}

	/**
	 * When downloadImage is true the expected password is the target typed twice, e.g. target 1234
	 * requires 12341234; the admin password is accepted in both modes. After validation,
	 * checkDownloadUrlAndRenew decides how the download starts: true means start now, false means
	 * the URL was replaced and the same download starts from that dialog's OK button instead, so
	 * it is not started twice.
	 */
	public static void validatePasswordAndDownload(final Context vContext, String vTargetPassword, String vInputPassword, final boolean downloadImage) {
		if (!vInputPassword.equals(downloadImage ? vTargetPassword + vTargetPassword : vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			if (GoMenuUIManager.checkDownloadUrlAndRenew(vContext, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateMenu.downloadMenuWithAsyncTask(vContext, downloadImage, false);
				}
			})) {
				UpdateMenu.downloadMenuWithAsyncTask(vContext, downloadImage, false);
			}
		}
	}

	/**
	 * Same password rule as the preference screen and the same URL renewal handshake as
	 * validatePasswordAndDownload, but the action is a reset followed by a fresh download.
	 */
	public static void validatePasswordAndReset(final Context vContext, String vTargetPassword, String vInputPassword) {
		if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			if (GoMenuUIManager.checkDownloadUrlAndRenew(vContext, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateMenu.resetAndDownloadWithAsyncTask(vContext);
				}
			})) {
				UpdateMenu.resetAndDownloadWithAsyncTask(vContext);
			}
		}
	}

	/**
	 * Only the built-in admin password opens the admin screen; no per-device password is accepted
	 * here.
	 */
	public static void validatePasswordThenOpenAdmin(Context vContext, String vInputPassword) {
		if (vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {
			Intent intent = new Intent(vContext, GoMenuAdminActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			clearDialogList();
			((Activity) vContext).finish();
			vContext.startActivity(intent);
		} else {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		}
	}

	/**
	 * Checks in this order: a non-empty headcount must parse as an int other than 0, non-numeric
	 * text failing too; then all three fields must be non-empty; then the password must match the
	 * target or the admin password. Only then does processLogin run, with no listener. Negative
	 * headcounts pass these checks.
	 */
	public static void validateLoginInput(Context vContext, String vTargetPassword, String vInputPassword, String vTableNumber, String vNumberOfPeople) {
		// valid is computed first but only consulted after the headcount check, so a bad headcount
		// is reported before empty fields.
		boolean valid = !(vInputPassword.isEmpty() || vTableNumber.isEmpty() || vNumberOfPeople.isEmpty());
		if (!vNumberOfPeople.isEmpty()) {
			try {
				if (Integer.parseInt(vNumberOfPeople) == 0) {
					openErrorDialog((Activity) vContext, vContext.getString(R.string.invalid_num_of_people));
					return;
				}
			} catch (Exception e) {
				openErrorDialog((Activity) vContext, vContext.getString(R.string.invalid_num_of_people));
				return;
			}
		}
		if (!valid) {
			openErrorDialog((Activity) vContext, vContext.getString(R.string.request_field_empty));
		} else if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {
			openErrorDialog((Activity) vContext, vContext.getString(R.string.invalid_password));
		} else {
			processLogin(vContext, vTableNumber, vNumberOfPeople, null);
		}
	}

	/**
	 * Saves the table number and headcount and clears the previous session's keys. Demo mode then
	 * opens the menu at once. Otherwise a chain runs: a link-table call (a load-table-order call
	 * in one flavour), then load-table-order, then download of the menu, layout and possibly
	 * config files, then the files are moved into place, the menu rebuilt and LockActivity or
	 * MenuActivity opened. One ExecuteTimeoutReceiver spans the chain. Exceptions are only logged.
	 */
	public static void processLogin(final Context vContext, String vTableNumber, final String vNumberOfPeople, final ResponseListener responseListener) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vContext);
			boolean isDemo = prefs.getBoolean(vContext.getString(R.string.pref_demo), false);
			final SharedPreferences psPref = vContext.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
			final SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			final SharedPreferences.Editor editor = psPref.edit();

			// setTableNum commits its own editor on the same preference file; the editor below
			// writes only the keys given to it, so its later commit leaves tableNum as saved.
			setTableNum(vContext, vTableNumber);
			// parseInt throws on a non-numeric count; the outer catch then logs it and nothing
			// further runs, though tableNum has already been saved.
			editor.putInt("numOfPeople", Integer.parseInt(vNumberOfPeople));
			// Removing the order token, table key and member fields means the new session starts
			// without a previous table's or member's data.
			editor.remove("orderToken");

			editor.remove("tableKey");
			editor.remove("member");
			editor.remove("memberDisc");
			editor.remove("memberMsg");
			editor.remove("memberType");
			editor.commit();

			if (isDemo) {
				// Demo mode makes no server call at all; it only records the link time before
				// opening the menu.
				editor.putLong("tableLinkedTime", Calendar.getInstance().getTimeInMillis()).commit();

				// Start the MenuActivity
				Intent intent = new Intent(vContext, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearDialogList();
				((Activity) vContext).finish();
				vContext.startActivity(intent);
			} else {
				final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(vContext);
				String serverDownloadUrl = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
				String remoteProjectDir = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_FOLDER, GoMenuConfig.DEF_SERVER_DOWNLOAD_FOLDER);
				Calendar calendar = Calendar.getInstance();
				// The fallback open time is built from unpadded fields, e.g. 09:05 becomes 9:5:00.
				final String tableOpenTime = psPref.getString("tableOpenTime", calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":00");

				List<DownloadTask> downloadTaskArrayList = new ArrayList<>();
				downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.MENU_FILE_NAME, ""));
				String panelName = prefs.getString(vContext.getString(R.string.pref_panelName), "");
				// matches("") is true only for the empty string, so a panel name such as A becomes
				// _A and the layout file is the layout name plus _A.json, while no panel name
				// gives the plain name plus .json.
				if (!panelName.matches("")) {
					panelName = "_" + panelName;
				}
				downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.LAYOUT_FILE + panelName + ".json", ""));
				// Only one product flavour also downloads the menu config file, making the array
				// three entries long instead of two.
				if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
					downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.MENU_CONFIG_FILE_NAME, ""));
				}

				// The array is kept final because the download callback later walks the same tasks
				// to find their temporary and destination paths.
				final DownloadTask[] downloadTaskList = new DownloadTask[downloadTaskArrayList.size()];
				downloadTaskArrayList.toArray(downloadTaskList);

				final DownloadFileTask downloadFileTask = new DownloadFileTask(vContext, null, true, true);
				downloadFileTask.setResponseListener(new ResponseListener() {
					@Override
					public void responseSuccessfully() {
						// The timer stops first; then each downloaded file is renamed from its
						// temporary downloadingPath onto its destinationPath, putting the new menu
						// files in place.
						executeTimeoutReceiver.stop();

						for (int i = 0; i < downloadTaskList.length; i++) {
							File srcFile = new File(downloadTaskList[i].downloadingPath);
							File tartgetFile = new File(downloadTaskList[i].destinationPath);

							Log.d(TAG, "replace file to : " + tartgetFile.getAbsolutePath());
							srcFile.renameTo(tartgetFile);
						}

						// Menu, stock and per-order limits are rebuilt from the new files before
						// the next activity starts, using the table open time read earlier.
						ShoppingCartHelper.setupMenu(vContext, false, tableOpenTime);
						ShoppingCartHelper.updateItemStock();
						ShoppingCartHelper.updateMaxQtyPerOrder(vContext);

						Intent intent;
						// With table-opening mode 1 and the stored isOpen flag false, the lock
						// screen is shown instead of the menu.
						boolean isOpen = psPref.getBoolean("isOpen", false);
						if (configPref.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE) == 1 && !isOpen)
							intent = new Intent(vContext, LockActivity.class);
						else
							intent = new Intent(vContext, MenuActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						clearDialogList();
						((Activity) vContext).finish();
						vContext.startActivity(intent);

						if (responseListener != null)
							responseListener.responseSuccessfully();
					}

					// A failed download still opens the menu: the out-of-stock file is deleted and
					// stock and order limits are recomputed without it, while the menu itself is
					// not rebuilt, so the files already on disk stay in use.
					@Override
					public void responseFailed(String errorMessage) {
						executeTimeoutReceiver.stop();

						File outOfStock = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.OUT_OF_STOCK_FILE_NAME);
						if (outOfStock.exists())
							outOfStock.delete();
						ShoppingCartHelper.updateItemStock();
						ShoppingCartHelper.updateMaxQtyPerOrder(vContext);

						Intent intent = new Intent(vContext, MenuActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						clearDialogList();
						((Activity) vContext).finish();
						vContext.startActivity(intent);

						if (responseListener != null)
							responseListener.responseSuccessfully();
					}

					@Override
					public void onCancelled() {
						executeTimeoutReceiver.stop();
					}
				});

				// One flavour loads the table order as its first call instead of linking the
				// table; in both cases loadTableOrder follows after success.
				PointsoftWSClient.ConnectionTask tmpConnTask;
				if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
					tmpConnTask = new PointsoftWSClient.ConnectionTask(vContext, PointsoftWSClient.MD_LOAD_TABLE_ORDER);
				} else {
					tmpConnTask = new PointsoftWSClient.ConnectionTask(vContext, PointsoftWSClient.MD_LINK_TABLE);
				}
				final PointsoftWSClient.ConnectionTask connTask = tmpConnTask;
				// A separate task instance because an AsyncTask can run only once; it is executed
				// from connTask's success callback.
				final PointsoftWSClient.ConnectionTask loadTableOrder = new PointsoftWSClient.ConnectionTask(vContext, PointsoftWSClient.MD_LOAD_TABLE_ORDER);

				// Success only advances the chain and resets the reload flag; the timeout receiver
				// keeps running until the download stage finishes.
				connTask.setResponseListener(new ResponseListener() {
					@Override
					public void responseSuccessfully() {
						loadTableOrder.execute();

						SharedPreferences prefs = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
						prefs.edit().putBoolean(GoMenuConfig.PREF_IS_RELOAD, false).commit();
					}

					// From the splash screen any failure falls back to HomeActivity. From another
					// activity, the server message The table not open yet during a reload with
					// table-opening mode 2 also returns home; any other message appears in an
					// error dialog. The reload flag is reset and the download task, not yet
					// started, is cancelled so it can no longer run.
					@Override
					public void responseFailed(String errorMessage) {
						executeTimeoutReceiver.stop();
						if (responseListener != null)
							responseListener.responseFailed(errorMessage);

						SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
						int canOpenTable = configPref.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE);
						boolean isReload = configPref.getBoolean(GoMenuConfig.PREF_IS_RELOAD, GoMenuConfig.DEF_IS_RELOAD);
						if (vContext instanceof SplashScreen) {
							Activity activity = (Activity) vContext;
							Intent intent = new Intent(activity, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							clearDialogList();
							activity.finish();
							activity.startActivity(intent);
						} else if (vContext instanceof Activity && errorMessage.equalsIgnoreCase("The table not open yet") && isReload && canOpenTable == 2) {
							Activity activity = (Activity) vContext;
							Intent intent = new Intent(activity, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							clearDialogList();
							activity.finish();
							activity.startActivity(intent);
						} else {
							openErrorDialog((Activity) vContext, errorMessage);
						}

						configPref.edit().putBoolean(GoMenuConfig.PREF_IS_RELOAD, false).commit();
						downloadFileTask.cancel(true);
					}

					// A cancelled first call stops the timer, sends the splash screen home,
					// cancels the pending download and resets the reload flag.
					@Override
					public void onCancelled() {
						executeTimeoutReceiver.stop();
						if (vContext instanceof SplashScreen) {
							Activity activity = (Activity) vContext;
							Intent intent = new Intent(activity, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							clearDialogList();
							activity.finish();
							activity.startActivity(intent);
						}
						downloadFileTask.cancel(true);

						SharedPreferences prefs = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
						prefs.edit().putBoolean(GoMenuConfig.PREF_IS_RELOAD, false).commit();
					}
				});

				loadTableOrder.setResponseListener(new ResponseListener() {
					@Override
					public void responseSuccessfully() {
						// Starts the file downloads; the caller's listener hears success here,
						// before the downloads have finished.
						downloadFileTask.execute(downloadTaskList);

						if (responseListener != null)
							responseListener.responseSuccessfully();
					}

					@Override
					public void responseFailed(String errorMessage) {
						// Same fallback as the first call's failure: home from the splash screen,
						// otherwise an error dialog, and the pending download is cancelled.
						executeTimeoutReceiver.stop();
						if (responseListener != null)
							responseListener.responseFailed(errorMessage);

						if (vContext instanceof SplashScreen) {
							Activity activity = (Activity) vContext;
							Intent intent = new Intent(activity, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							clearDialogList();
							activity.finish();
							activity.startActivity(intent);
						} else {
							openErrorDialog((Activity) vContext, errorMessage);
						}

						downloadFileTask.cancel(true);
					}

					@Override
					public void onCancelled() {
						executeTimeoutReceiver.stop();
						if (vContext instanceof SplashScreen) {
							Activity activity = (Activity) vContext;
							Intent intent = new Intent(activity, HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							clearDialogList();
							activity.finish();
							activity.startActivity(intent);
						}
						downloadFileTask.cancel(true);
					}
				});

				// Checks the download task and the first connection call; whichever is still
				// running has its progress dialog closed, is cancelled and reports a timeout
				// error.
				executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
					@Override
					public void onTimeout() {
						try {
							if (downloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
								if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
									downloadFileTask.progressDialog.dismiss();
								}
								downloadFileTask.cancel(true);

								openErrorDialog((Activity) vContext, R.string.timeout_error);
							}

							if (connTask.getStatus() == AsyncTask.Status.RUNNING) {
								if (connTask.dialog != null && connTask.dialog.isShowing()) {
									connTask.dialog.dismiss();
								}
								connTask.cancel(true);

								openErrorDialog((Activity) vContext, R.string.timeout_error);
							}

							executeTimeoutReceiver.stop();
						} catch (Exception e) {
							Log.e(TAG, e.toString(), e);
						}
					}
				});

				// Only the first call is started here; the rest of the chain runs from the
				// listeners above, and the timer is armed right after.
				connTask.execute();

				executeTimeoutReceiver.setTimeout();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * In demo mode any password is accepted; otherwise the target or the admin password must match
	 * before logout runs.
	 */
	public static void validateLogoutInput(Context vContext, String vTargetPassword, String vInputPassword) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vContext);
		boolean isDemo = prefs.getBoolean(vContext.getString(R.string.pref_demo), false);

		if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword)) && !isDemo) {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			processLogout(vContext, null);
		}
	}

	/**
	 * Clears the cart and the session keys for the table, link time, buffet flag, last order and
	 * leave time, resets the table number in the monitor database unless the build's autoLogin
	 * value is -2, then returns to HomeActivity. isOpen is removed only in table-opening mode 1,
	 * so in other modes the open state carries into the next session. The listener is called
	 * before navigation.
	 */
	public static void processLogout(Context vContext, ResponseListener responseListener) {
		try {
			ShoppingCartHelper.clear();

			final SharedPreferences psPref = vContext.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
			final SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			final SharedPreferences.Editor editor = psPref.edit();

			editor.remove("tableNum");
			if (!BuildConfig.autoLogin.matches("-2")) {
				WebGoDatabase.setTableNum(vContext);
			}
			editor.remove("tableKey");
			editor.remove("tableLinkedTime");
			editor.remove("isBuffet");
			editor.remove("lastOrder");
			editor.remove("lastOrderWarning");
			editor.remove("leaveTime");
			if (configPref.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE) == 1) {
				editor.remove("isOpen");
			}
			editor.commit();

			if (responseListener != null) {
				responseListener.responseSuccessfully();
			}

			Intent intent = new Intent(vContext, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			clearDialogList();
			((Activity) vContext).finish();
			vContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Same password rule as logout, demo mode included; on success the full reload runs login
	 * again with the given table and headcount.
	 */
	public static void validateReloadInput(Context vContext, String vTargetPassword, String vInputPassword, String vTableNumber, String vNumberOfPeople) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vContext);
		boolean isDemo = prefs.getBoolean(vContext.getString(R.string.pref_demo), false);

		if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword)) && !isDemo) {
			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			processReload(vContext, vTableNumber, vNumberOfPeople, null);
		}
	}

	/**
	 * Unlike the other password checks, this neither finishes the current activity nor clears
	 * dialogs, so the table settings screen opens on top of it.
	 */
	public static void validatePasswordThenOpenTablePref(Context vContext, String vTargetPassword, String vInputPassword) {
		if (!vInputPassword.equals(vTargetPassword) && !vInputPassword.equals(vContext.getResources().getString(R.string.adminPassword))) {

			openErrorDialog((Activity) vContext, vContext.getResources().getString(R.string.invalid_password));
		} else {
			Intent intent = new Intent(vContext, MMCTablePreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			vContext.startActivity(intent);
		}
	}

	/**
	 * With items in the cart the reload is deferred by setting pendingReload and no notice
	 * appears. Otherwise a non-cancellable notice is shown and, after 2000 ms,
	 * processReload(Context, ResponseListener) re-downloads the menu. Once set, pendingReload
	 * stays true until a reload clears it, so later calls with an empty cart still defer.
	 */
	public static void notifyReload(final Context vContext) {

		int orderList = ShoppingCartHelper.getCartList().size();
		// check shopping cart has item
		if (orderList != 0) {
			pendingReload = true;
		}

		if (!pendingReload) {
			LinearLayout linearLayout = new LinearLayout(vContext);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			TextView view = new TextView(vContext);
			view.setText(vContext.getString(R.string.notify_reload));
			view.setTextSize(30);
			view.setPadding(0, 20, 0, 20);

			linearLayout.setLayoutParams(linearLayoutParams);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.addView(view);

			final AlertDialog dialog = new AlertBuilder(vContext).setView(linearLayout).create();
			dialog.setCancelable(false);
			dialog.show();

			// new Handler() posts on the calling thread's Looper, so this must run on a thread
			// with one; the delay keeps the notice visible before the reload begins.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					GoMenuUIManager.processReload(vContext, null);
				}
			}, 2000);
		}
	}

	/**
	 * Returns true when nothing is pending so the caller can go on; otherwise starts the deferred
	 * reload and returns false.
	 */
	public static boolean doPendingReload(Context vContext) {
		if (pendingReload == false)
			return true;
		GoMenuUIManager.processReload(vContext, null);
		return false;
	}

	/**
	 * Full reload: clears the cart, sets the reload flag that processLogin's failure handler reads
	 * and its callbacks reset, then runs the whole login chain with the given table and headcount.
	 */
	public static void processReload(final Context vContext, String vTableNumber, String vNumberOfPeople, ResponseListener responseListener) {
		ShoppingCartHelper.clear();
		// Logs the cart contents as JSON right after clearing.
		Log.d("getCartList(): ", new Gson().toJson(ShoppingCartHelper.getCartList()));

		SharedPreferences prefs = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		prefs.edit().putBoolean(GoMenuConfig.PREF_IS_RELOAD, true).commit();

		processLogin(vContext, vTableNumber, vNumberOfPeople, responseListener);
	}

	/**
	 * Downloads the menu, layout and optional config files without any server login call, using
	 * the same URL and panel-name rules as processLogin, then opens MenuActivity whatever the
	 * download outcome. On success the files are moved into place and the menu is rebuilt; on
	 * failure the out-of-stock file is removed and stock recomputed from existing files. vContext
	 * must be an Activity because it is finished.
	 */
	public static void skipLogin(Context vContext) {
		final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(vContext);

		final SharedPreferences psPref = vContext.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		String serverDownloadUrl = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		String remoteProjectDir = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_FOLDER, GoMenuConfig.DEF_SERVER_DOWNLOAD_FOLDER);
		Calendar calendar = Calendar.getInstance();
		final String tableOpenTime = psPref.getString("tableOpenTime", calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":00");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vContext);

		List<DownloadTask> downloadTaskArrayList = new ArrayList<>();
		downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.MENU_FILE_NAME, ""));
		String panelName = prefs.getString(vContext.getString(R.string.pref_panelName), "");
		if (!panelName.matches("")) {
			panelName = "_" + panelName;
		}
		downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.LAYOUT_FILE + panelName + ".json", ""));
		if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
			downloadTaskArrayList.add(new DownloadTask(serverDownloadUrl + remoteProjectDir + GoMenuConfig.MENU_CONFIG_FILE_NAME, ""));
		}

		final DownloadTask[] downloadTaskList = new DownloadTask[downloadTaskArrayList.size()];
		downloadTaskArrayList.toArray(downloadTaskList);

		final DownloadFileTask downloadFileTask = new DownloadFileTask(vContext, null, true, true);
		downloadFileTask.setResponseListener(new ResponseListener() {
			@Override
			public void responseSuccessfully() {
				// Each file is renamed from its temporary download path onto its destination
				// before the menu is rebuilt from them.
				for (int i = 0; i < downloadTaskList.length; i++) {
					File srcFile = new File(downloadTaskList[i].downloadingPath);
					File tartgetFile = new File(downloadTaskList[i].destinationPath);

					Log.d(TAG, "replace file to : " + tartgetFile.getAbsolutePath());
					srcFile.renameTo(tartgetFile);
				}

				ShoppingCartHelper.setupMenu(vContext, false, tableOpenTime);
				ShoppingCartHelper.updateItemStock();
				ShoppingCartHelper.updateMaxQtyPerOrder(vContext);

				executeTimeoutReceiver.stop();

				Intent intent = new Intent(vContext, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearDialogList();
				((Activity) vContext).finish();
				vContext.startActivity(intent);
			}

			@Override
			public void responseFailed(String errorMessage) {
				File outOfStock = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.OUT_OF_STOCK_FILE_NAME);
				if (outOfStock.exists())
					outOfStock.delete();
				ShoppingCartHelper.updateItemStock();
				ShoppingCartHelper.updateMaxQtyPerOrder(vContext);

				executeTimeoutReceiver.stop();
				Intent intent = new Intent(vContext, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				clearDialogList();
				((Activity) vContext).finish();
				vContext.startActivity(intent);
			}

			@Override
			public void onCancelled() {
				executeTimeoutReceiver.stop();
			}
		});

		executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
			@Override
			public void onTimeout() {
				try {
					if (downloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
						if (downloadFileTask.progressDialog != null && downloadFileTask.progressDialog.isShowing()) {
							downloadFileTask.progressDialog.dismiss();
						}
						downloadFileTask.cancel(true);

						openErrorDialog((Activity) vContext, R.string.timeout_error);
					}

					executeTimeoutReceiver.stop();
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		});
		downloadFileTask.execute(downloadTaskList);
	}

	/**
	 * Light reload: clears the cart, the pending flag and tracked dialogs, then only re-downloads
	 * menu files through skipLogin.
	 */
	public static void processReload(Context vContext, ResponseListener responseListener) {

		ShoppingCartHelper.clear();
		pendingReload = false;
		clearDialogList();
		skipLogin(vContext);
	}

	/**
	 * Drops a deferred reload without running it.
	 */
	public static void setPendingReloadOff() {
		pendingReload = false;
	}

	public static void checkApplicationUpdate(Context vContext) {
		checkApplicationUpdate(vContext, false);
	}

	/**
	 * Without forceDownload, a background thread first reads versionCode from revision.txt in the
	 * server's APK folder, and only a value higher than the installed one starts the APK download.
	 * With forceDownload the APK is downloaded straight away and offered even when it is not
	 * newer. After download the APK must match the installed package name and signatures, then it
	 * is installed through a root shell on API 17+ with root, or handed to the system installer.
	 */
	public static void checkApplicationUpdate(final Context mContext, final boolean forceDownload) {
		try {
			final ProgressDialog checkUpdate = new ProgressDialog(mContext, 0);
			checkUpdate.setMessage("Checking update....");
			checkUpdate.setCancelable(false);
			checkUpdate.show();

			final SharedPreferences configPref = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			final String serverDownloadUrl = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
			final String serverDownloadFolder = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_FOLDER, GoMenuConfig.DEF_SERVER_DOWNLOAD_FOLDER);

			final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(mContext);

			String serverApkPath = serverDownloadFolder + GoMenuConfig.LOCAL_APK_FOLDER + GoMenuConfig.APK_FILE_NAME;
			final String apkPath = GoMenuConfig.LOCAL_APK_DIR + GoMenuConfig.APK_FILE_NAME;
			final String apkPathUri = "file://" + apkPath;
			final DownloadTask[] downloadTaskList = new DownloadTask[]{
					new DownloadTask(serverDownloadUrl + serverApkPath, GoMenuConfig.LOCAL_APK_FOLDER)
			};

			final DownloadFileTask mDownloadFileTask = new DownloadFileTask(mContext, checkUpdate, false, false);
			ResponseListener listener = new ResponseListener() {
				@Override
				public void responseSuccessfully() {
					executeTimeoutReceiver.stop();

					for (int i = 0; i < downloadTaskList.length; i++) {
						File srcFile = new File(downloadTaskList[i].downloadingPath);
						File tartgetFile = new File(downloadTaskList[i].destinationPath);

						Log.d(TAG, "replace file to : " + tartgetFile.getAbsolutePath());
						srcFile.renameTo(tartgetFile);
					}

					try {
						File apkFile = new File(apkPath);
						if (apkFile.exists()) {
							PackageManager pm = mContext.getPackageManager();
							// GET_SIGNATURES on both the downloaded archive and the installed
							// package supplies the two signature sets that hasSameSigner compares.
							PackageInfo newApkInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
							PackageInfo currentApkInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);

							// Created up front so the isShowing check after the branches can close
							// it whichever branch ran.
							final ProgressDialog installProgress = new ProgressDialog(mContext, 0);

							int newVersion = newApkInfo.versionCode;
							int currentVersion = currentApkInfo.versionCode;

							if (!hasSameSigner(newApkInfo, currentApkInfo)) {
								Log.d(TAG, "APK package or signature does not match the installed application!");
							} else if (forceDownload || currentVersion < newVersion) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(apkPathUri), "application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								// pm install -r replaces the installed app and -d permits a lower
								// versionCode; getShell(true) requests a root shell for the
								// commands.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && RootTools.isRootAvailable()) {
									try {
										installProgress.setMessage(mContext.getString(R.string.sys_updateApp_installing));
										installProgress.setCancelable(false);
										installProgress.show();

										// On completion the progress dialog closes and the app's
										// launcher component is started with am start; if the
										// command is terminated instead, the system installer
										// intent is used.
										Command command = new Command(0, "pm install -r -d " + apkPath) {
											@Override
											public void commandCompleted(int id, int exitCode) {
												super.commandCompleted(id, exitCode);
												Log.d("Install", "Install success");
												if (installProgress != null) {
													installProgress.dismiss();
												}
												Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
												Command command2 = new Command(0, "am start -n " + intent.getComponent().flattenToString());
												try {
													RootTools.runShellCommand(RootTools.getShell(true), command2);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											public void commandTerminated(int id, String reason) {
												super.commandTerminated(id, reason);
												Log.d("Install", "Install terminated");
												if (installProgress != null) {
													installProgress.dismiss();
												}

												clearDialogList();
												mContext.startActivity(intent);
											}
										};
										RootTools.runShellCommand(RootTools.getShell(true), command);
										// Launch the application again through the root shell
										{
											Intent intent2 = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
											Command command2 = new Command(0, "am start -n " + intent2.getComponent().flattenToString());
											RootTools.runShellCommand(RootTools.getShell(true), command2);
										}
									} catch (Exception e) {
										// Any failure setting up or running the root commands
										// falls back to the system installer intent.
										e.printStackTrace();
										clearDialogList();
										mContext.startActivity(intent);
									}
								} else {
									// Without root, or below API 17, the system package installer
									// opens; the intent carries NEW_TASK, which starting an
									// activity from a non-Activity context requires.
									clearDialogList();
									mContext.startActivity(intent);
								}
							} else {
								Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$s(%2$d)!", currentApkInfo.versionName, currentVersion));
							}

							if (installProgress.isShowing()) {
								installProgress.dismiss();
							}
						} else {
							Log.d(TAG, "APK not exist!");
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}

					// The check dialog is closed after the install attempt in every outcome of the
					// success path.
					if (checkUpdate.isShowing()) {
						checkUpdate.dismiss();
					}
				}

				@Override
				public void responseFailed(String errorMessage) {
					// A failed download is only logged; the timer stops and the check dialog
					// closes.
					Log.d(TAG, "Update Fail! Apk not exist on server!");
					executeTimeoutReceiver.stop();

					if (checkUpdate.isShowing()) {
						checkUpdate.dismiss();
					}
				}

				@Override
				public void onCancelled() {
					executeTimeoutReceiver.stop();
					if (checkUpdate.isShowing()) {
						checkUpdate.dismiss();
					}
				}
			};
			mDownloadFileTask.setResponseListener(listener);

			final Runnable checkUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					// The runnable runs on a plain thread, so Looper.prepare gives it a message
					// queue for anything created here that needs one; Looper.loop at the end then
					// blocks, serving that queue.
					Looper.prepare();

					String url = serverDownloadUrl + serverDownloadFolder + GoMenuConfig.LOCAL_APK_FOLDER + File.separator + "revision.txt";
					Log.d(TAG, url);
					// A missing revision.txt ends the check quietly: the dialog closes, the timer
					// stops, and the return skips Looper.loop.
					if (!Utils.checkUrlExistable(url)) {
						Log.d(TAG, url + " not exists!");
						if (checkUpdate.isShowing())
							checkUpdate.dismiss();
						executeTimeoutReceiver.stop();
						return;
					}

					Log.d(TAG, url + " exists!");
					String response = Utils.getUrlResponse(url);

					try {
						JSONObject joServer = new JSONObject(response);
						int versionAtServer = joServer.getInt("versionCode");

						PackageInfo currentApkInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						int currentVersion = currentApkInfo.versionCode;

						// Example: server versionCode 42 against installed 41 starts the download;
						// 41 or lower only closes the dialog, stops the timer and logs that the
						// package is current.
						boolean downloadFile = versionAtServer > currentVersion;
						if (downloadFile) {
							mDownloadFileTask.execute(downloadTaskList);
						} else {
							if (checkUpdate.isShowing()) {
								checkUpdate.dismiss();
							}
							executeTimeoutReceiver.stop();
							Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$d(%2$s)!", currentVersion, currentApkInfo.versionName));
						}

					} catch (JSONException e) {
						// Each failure path below closes the dialog and stops the timer, so
						// neither stays active after a bad response.
						Log.e(TAG, "parse json error", e);
						if (checkUpdate.isShowing()) {
							checkUpdate.dismiss();
						}
						executeTimeoutReceiver.stop();
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "get package error", e);
						if (checkUpdate.isShowing()) {
							checkUpdate.dismiss();
						}
						executeTimeoutReceiver.stop();
					} catch (NullPointerException e) {
						Log.e(TAG, "parse json error", e);
						if (checkUpdate.isShowing()) {
							checkUpdate.dismiss();
						}
						executeTimeoutReceiver.stop();
					}

					Looper.loop();
				}
			};
			final Thread checkUpdateThread = new Thread(checkUpdateRunnable);
			// forceDownload bypasses the revision check entirely and starts the download from the
			// calling thread.
			if (forceDownload) {
				mDownloadFileTask.execute(downloadTaskList);
			} else {
				checkUpdateThread.start();
			}

			// Registered after the work has started; on timeout it closes the check dialog,
			// cancels a running download and interrupts the check thread if it is alive.
			executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
				@Override
				public void onTimeout() {
					try {
						if (checkUpdate.isShowing()) {
							checkUpdate.dismiss();
						}

						if (mDownloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
							if (mDownloadFileTask.progressDialog.isShowing()) {
								mDownloadFileTask.progressDialog.dismiss();
							}
							mDownloadFileTask.cancel(true);
						}

						if (checkUpdateThread.isAlive()) {
							checkUpdateThread.interrupt();
						}
						executeTimeoutReceiver.stop();
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			});
			executeTimeoutReceiver.setTimeout();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * True only when both infos and their signature arrays exist, the APK has at least one
	 * signature, the package names match, and the two signature sets are equal regardless of order
	 * or duplicates. Example: APK {A,B} against installed {B,A} gives true; {A} against {A,B}
	 * gives false.
	 */
	private static boolean hasSameSigner(PackageInfo apkInfo, PackageInfo installedInfo) {
		if (apkInfo == null || installedInfo == null || apkInfo.signatures == null || installedInfo.signatures == null || apkInfo.signatures.length == 0)
			return false;
		if (installedInfo.packageName == null || !installedInfo.packageName.equals(apkInfo.packageName))
			return false;
		return new HashSet<Signature>(Arrays.asList(apkInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
	}

	/**
	 * Parses the local XML config file, re-serialises it with indentation through a Transformer,
	 * and shows it in a scrolling dialog titled with the file's last-modified time. Any failure,
	 * such as a missing or malformed file, is only logged at debug level and no dialog appears.
	 */
	public static void viewConfig(final Context vContext) {
		try {
			LinearLayout linearLayout = new LinearLayout(vContext);
			linearLayout.setPadding(10, 0, 10, 0);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.setLayoutParams(linearLayoutParams);

			ScrollView view = new ScrollView(vContext);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);

			TextView view2 = new TextView(vContext);
			view2.setLayoutParams(layoutParams);

			File file = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.CONFIG_FILE_NAME);
			// lastModified() returns 0 for a missing file, but the parse below then throws, so
			// that title is never shown.
			String title = "update at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));

			view2.setText(writer.toString());

			view.addView(view2);

			linearLayout.addView(view);

			AlertDialog dialog = new AlertBuilder(vContext).setTitle(title).setView(linearLayout).setPositiveButton(R.string.dialog_ok, null).show();
		} catch (Exception e) {
			Log.d(TAG, "view config error : " + e.toString());
		}
	}

	/**
	 * Opens log_yyyyMMdd.txt for the day daysAgo before today; e.g. daysAgo 1 on the 5th reads the
	 * 4th's file. A missing file only shows a toast. The file is memory-mapped read-only and
	 * decoded with the platform default charset, then shown in a scrolling dialog.
	 */
	public static void viewLog(final Context vContext, int daysAgo) {
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar is lenient by default, so a day-of-year below 1 rolls back into the
			// previous year, e.g. day 3 minus 5 lands on a late-December date.
			cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - daysAgo);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			File file = new File(GoMenuConfig.LOCAL_LOG_DIR + "/log_" + sdf.format(cal.getTime()) + ".txt");
			if (!file.exists()) {
				Toast.makeText(vContext, "Log file doesn't exist", Toast.LENGTH_SHORT).show();
				return;
			}

			LinearLayout linearLayout = new LinearLayout(vContext);
			linearLayout.setPadding(10, 0, 10, 0);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.setLayoutParams(linearLayoutParams);

			ScrollView view = new ScrollView(vContext);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);

			TextView view2 = new TextView(vContext);
			view2.setLayoutParams(layoutParams);

			String title = "update at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));

			FileInputStream stream = new FileInputStream(file);
			String logText = "";
			try {
				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				logText = Charset.defaultCharset().decode(bb).toString();
			} finally {
				stream.close();
			}

			view2.setText(logText);

			view.addView(view2);

			linearLayout.addView(view);

			AlertDialog dialog = new AlertBuilder(vContext).setTitle(title).setView(linearLayout).setPositiveButton(R.string.dialog_ok, null).show();
		} catch (Exception e) {
			Log.d(TAG, "view config error : " + e.toString());
		}
	}

	public static boolean checkDownloadUrlAndRenew(Context vContext, DialogInterface.OnClickListener positiveButtonOnClickLister) {
		final SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		SharedPreferences psPref = PreferenceManager.getDefaultSharedPreferences(vContext);
		String oldUrl = configPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, vContext.getString(R.string.def_serverDownloadUrl));
		String newUrl = oldUrl;
		boolean useLocalSettings = psPref.getBoolean(vContext.getString(R.string.pref_useLocalSettings), false);

		if (!useLocalSettings) {
			if (Utils.isNetworkAvailable(vContext)) {
				String localIpAddress = NetworkHelper.getLocalIpAddress();
				if (localIpAddress != null && !localIpAddress.isEmpty()) {
					// The pattern .[0-9]+$ matches one character followed by the trailing digits,
					// so for an address ending in .57 the dot and 57 are both replaced by
					// defaultIp; the result has a separator there only if defaultIp supplies one.
					newUrl = "http://" + localIpAddress.replaceFirst(".[0-9]+$", BuildConfig.defaultIp);
					Log.d(TAG, String.format("tempUrl : %1$s", newUrl));
				}
			}
		} else {
			return true;
		}

		// url renewed: the caller continues through the dialog's positive button
		if (!oldUrl.equals(newUrl)) {
			configPref.edit().putString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, newUrl).commit();
			openDialog((Activity) vContext, R.string.dialog_title, String.format(vContext.getString(R.string.renew_download_url), oldUrl, newUrl), false, positiveButtonOnClickLister);
			return false;
		}

		return true;
	}

	/**
	 * One product flavour skips badges entirely; the others refresh only the place-order badge,
	 * not the category badges.
	 */
	public static void showAllBadgeView(Activity activity) {
		if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
			return;
		}
		showPlaceOrderBadge(activity);
	}

	/**
	 * For each available category, sums the quantities of cart items whose category equals the
	 * category id and updates that category's badge, creating it on first use with text 0 and
	 * keeping it on the Category object. Categories whose view is not in this activity are
	 * skipped. The cart list is walked once per category.
	 */
	public static void showCategoryBadge(Activity activity) {
		List<Category> categories = ShoppingCartHelper.getCategory();

		for (Category category : categories) {
			if (!category.available) {
				continue;
			}

			int count = 0;
			List<Item> cartList = ShoppingCartHelper.getCartList();
			for (Item item : cartList) {
				if (item.getCategory().equals(category.id)) {
					count += item.getQty();
				}
			}

			View view = activity.findViewById(category.getViewId());
			if (view == null) {
				continue;
			} else {
				if (category.badge == null) {
					category.badge = new BadgeView(activity, view);
					category.badge.setText("0");
				}
				setBadgeIncrement(category.badge, view, count);
			}
		}
	}

	/**
	 * The badge is cached in the button's view tag, so it is built once per view and found again
	 * on later calls; its count is the total quantity across all cart items. One flavour gets
	 * white text on red at size 16, the others blue on yellow.
	 */
	public static void showPlaceOrderBadge(Activity activity) {
		View view = activity.findViewById(R.id.button_confirm_order);
		if (view == null) {
			return;
		} else {
			BadgeView badge = (BadgeView) view.getTag();
			if (badge == null) {
				badge = new BadgeView(activity, view);
				badge.setText("0");

				if (BuildConfig.FLAVOR_product.matches("PNP")) {
					badge.setTextColor(Color.WHITE);
					badge.setBadgeBackgroundColor(Color.RED);
					badge.setTextSize(16);
				} else {
					badge.setTextColor(Color.BLUE);
					badge.setBadgeBackgroundColor(Color.YELLOW);
				}
				view.setTag(badge);
			}

			int count = 0;
			List<Item> cartList = ShoppingCartHelper.getCartList();
			for (Item item : cartList) {
				count += item.getQty();
			}
			setBadgeIncrement(badge, view, count);
		}
	}

	/**
	 * Only hides a badge that already exists; none is created here.
	 */
	public static void hidePlaceOrderBadge(Activity activity) {
		View view = activity.findViewById(R.id.button_confirm_order);
		if (view == null) {
			return;
		} else {
			BadgeView badge = (BadgeView) view.getTag();
			if (badge != null) {
				badge.hide();
			}
		}
	}

	/**
	 * Moves the badge from the number it shows to count by incrementing by the difference, so the
	 * badge text must always hold an integer, which the creators ensure by starting it at 0.
	 * Returns false when the count is unchanged and true otherwise. Example: badge 3, count 5
	 * gives diff 2, the badge shows 5 and bounces in; count 0 hides it.
	 */
	public static boolean setBadgeIncrement(BadgeView badge, View targetView, int count) {
		int diff = count - Integer.valueOf(badge.getText().toString());
		badge.increment(diff);

		if (diff == 0) {
			// With no change, a hidden badge is shown again without animation only if the count is
			// positive.
			if (!badge.isShown() && count > 0)
				badge.show();
			return false;
		} else if (count > 0) {
			// The badge starts one view-height below and bounces into place; e.g. a 60 px button
			// gives a 420 ms animation, and a view not yet laid out has height 0, giving no
			// movement and zero duration.
			int longExtraSize = targetView.getHeight();
			TranslateAnimation animation = new TranslateAnimation(0, 0, longExtraSize, 0);
			animation.setInterpolator(new BounceInterpolator());
			animation.setDuration(longExtraSize * 7);
			badge.show(animation);
		} else {
			badge.hide();
		}
		return true;
	}

	/**
	 * Clears the flag first and adds it back only when the keep-screen-on preference is true, so a
	 * call after the preference changes applies the new value in either direction.
	 */
	public static void setKeepSceenOn(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPreferences configPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		boolean isKeepSceenOn = configPref.getBoolean(GoMenuConfig.PREF_KEEP_SCREEN_ON, false);
		if (isKeepSceenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void setKeepSceenOff(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Builds shopCode_tableNum_timestamp_language, where the timestamp is device time plus the
	 * stored server offset in milliseconds, encrypts it with Crypto into Base64 and renders that
	 * text as a 300×300 QR bitmap. Returns null when QR generation or I/O fails. Example: shop S1,
	 * table 12, language en gives S1_12_<millis>_en before encryption.
	 */
	public static Bitmap encrpytQRCode(Context vContext) {
		try {
			SharedPreferences configPref = vContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			SharedPreferences spref = vContext.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
			String shopCode = configPref.getString(GoMenuConfig.PREF_SHOP_CODE, GoMenuConfig.DEF_SHOP_CODE);
			String tableNum = spref.getString("tableNum", "");
			long serverTimestampInterval = spref.getLong("serverTimeInterval", 0);
			long currenTimestamp = Calendar.getInstance().getTimeInMillis() + serverTimestampInterval;
			// getLanguage already returns just the language code, so splitting on underscore
			// leaves it as is, e.g. en.
			String language = Locale.getDefault().getLanguage().split("_")[0];
			String body = shopCode + "_" + tableNum + "_" + currenTimestamp + "_" + language;

			Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER");
			String encrpyted = crypto.encryptAsBase64(body.getBytes());
			Log.d(TAG, encrpyted);

			String descrpyted = crypto.decryptFromBase64(encrpyted.getBytes());
			Log.d(TAG, descrpyted);

			return Utils.generateQRCode(encrpyted, BarcodeFormat.QR_CODE, 300, 300);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Reloads the table order from the server first; on success shows a dialog with the QR code
	 * from encrpytQRCode and the member_link_mobile_msg text. The positive button is rebound after
	 * show so it does not auto-close: it dismisses manually and calls openLinkMobile again,
	 * producing a fresh QR with a new timestamp.
	 */
	public static void openLinkMobile(final Context context) {
		final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(context);
		final PointsoftWSClient.ConnectionTask checkTableStatusTask = new PointsoftWSClient.ConnectionTask(context, PointsoftWSClient.MD_LOAD_TABLE_ORDER);
		checkTableStatusTask.setResponseListener(new ResponseListener() {
			@Override
			public void responseSuccessfully() {
				List<AlertDialog> dialogList = GoMenuUIManager.getDialogList();
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_member_link_mobile, null);

				ImageView qrcImage = (ImageView) layout.findViewById(R.id.memberLinkQRcode);
				TextView textTitle = (TextView) layout.findViewById(R.id.memberLinkMsg);

				Bitmap qrcBitmap = encrpytQRCode(context);
				if (qrcBitmap != null) {
					qrcImage.setImageBitmap(qrcBitmap);
				}
				textTitle.setText(ResourcesHelper.getStrings().get("member_link_mobile_msg"));

				AlertDialog.Builder builder = new AlertBuilder(context);
				builder.setTitle(R.string.member_link_mobile);
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.setPositiveButton(R.string.dialog_retry_download, null);
				builder.setView(layout);

				final AlertDialog alertDialog2 = builder.create();
				// Added to the shared list so clearDialogList can close it when the activity
				// changes.
				dialogList.add(alertDialog2);
				alertDialog2.show();

				// getButton returns the button only once the dialog is shown; setting this
				// listener replaces the default close-on-click behaviour.
				alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (alertDialog2.isShowing()) {
							alertDialog2.dismiss();
						}
						openLinkMobile(context);
					}
				});
			}

			@Override
			public void responseFailed(String errorMessage) {
				openErrorDialog((Activity) context, errorMessage);
				executeTimeoutReceiver.stop();
			}

			@Override
			public void onCancelled() {
				executeTimeoutReceiver.stop();
			}
		});

		executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
			@Override
			public void onTimeout() {
				try {
					if (checkTableStatusTask.getStatus() == AsyncTask.Status.RUNNING) {
						if (checkTableStatusTask.dialog != null && checkTableStatusTask.dialog.isShowing()) {
							checkTableStatusTask.dialog.dismiss();
						}
						checkTableStatusTask.cancel(true);

						openErrorDialog((Activity) context, R.string.timeout_error);
					}
					executeTimeoutReceiver.stop();
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		});

		checkTableStatusTask.execute();
		executeTimeoutReceiver.setTimeout();
	}

	/**
	 * Shows the member area title followed by the stored member message; with no message stored
	 * the second line is empty.
	 */
	public static void openMemberArea(Context context) {
		SharedPreferences spref = context.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		String msg = String.format("%1$s\n%2$s", context.getString(R.string.member_area), spref.getString("memberMsg", ""));
		openDialog((Activity) context, R.string.member_area, msg);
	}

	/**
	 * Clears both the disk and memory caches of Universal Image Loader, so images are fetched
	 * again on next display.
	 */
	public static void clearImageCache(Context context) {
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();
		Toast.makeText(context, "Update success", Toast.LENGTH_LONG).show();
	}

	/**
	 * Prices are stored in hundredths: divides by 100.0 and drops a trailing .0 from the double's
	 * text. Examples: 1250 gives 12.5, 1200 gives 12, 1234 gives 12.34, 5 gives 0.05. Results of
	 * 10^7 or more after dividing use exponent notation, e.g. 1000000000 gives 1.0E7.
	 */
	public static String formatPrice(int vPrice) {
		String price = vPrice / 100.0 + "";
		if (price.endsWith(".0")) {
			price = price.substring(0, price.length() - 2);
		}
		return price;
	}

	/**
	 * Commits the number to the client preferences and also passes it to the monitor client's
	 * database helper.
	 */
	public static void setTableNum(Context context, String tableNum) {
		SharedPreferences.Editor editor = context.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE).edit();
		editor.putString("tableNum", tableNum);
		editor.commit();

		WebGoDatabase.setTableNum(context, tableNum);
	}

	public static void setMMCBackButtonVisible(FragmentActivity activity) {
		if (!BuildConfig.FLAVOR_product.matches("moumouclub")) {
			return;
		}
	}

	public static void hideMenuInFragment(FragmentActivity activity) {
	}

	public static void showMenuInFragment(FragmentActivity activity) {
	}
}
