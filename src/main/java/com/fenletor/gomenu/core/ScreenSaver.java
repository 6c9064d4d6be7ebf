/*
 * Shows a full-screen popup screensaver over an activity that displays advert images and closes on
 * any touch. One shared instance holds the popup, image view and rotation handler, and every
 * public method is synchronized. startScreenSaver builds and shows the popup only when none
 * exists. The stop methods dismiss it, cancel pending rotations and adjust the IdleTimer,
 * returning whether a popup was actually dismissed.
 */
package com.fenletor.gomenu.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenletor.gomenu.R;

import java.io.File;
import java.util.ArrayList;

public class ScreenSaver {

	private static ScreenSaver instance = null;
	private static PopupWindow popupWindow = null;
	private static ImageView advert = null;
	Handler advertHandler;
	int advertPos = 0;

	public synchronized static ScreenSaver getInstance() {
		if (instance == null) {
			instance = new ScreenSaver();
		}
		return instance;
	}

	/**
	 * Differs from stopScreenSaver only in calling stopIdleTimer rather than resetIdleTimer.
	 */
	public synchronized boolean stopScreenSaverInNews(final Activity activity) {
		IdleTimer.getInstance(activity).stopIdleTimer();
		return stopInternal();
	}

	public synchronized boolean stopScreenSaver(final Activity activity) {
		IdleTimer.getInstance(activity).resetIdleTimer();
		return stopInternal();
	}

	private boolean stopInternal() {
		if (advert != null)
			advert = null;
		if (advertHandler != null) {
			// Passing null removes every pending post, which ends the image rotation.
			advertHandler.removeCallbacksAndMessages(null);
			advertHandler = null;
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void startScreenSaver(final Activity activity, final View parentView) {
		if (popupWindow == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View v = inflater.inflate(R.layout.popup_screensaver, null);
			// The last argument makes the popup focusable, so it takes input ahead of the activity
			// underneath.
			popupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setTouchable(true);
			View screensaver_layout = v.findViewById(R.id.screensaver_layout);
			screensaver_layout.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// any touch dismisses the screensaver
					if (popupWindow != null)
						stopScreenSaver(activity);
					// Returning true consumes the touch so it never reaches the views beneath.
					return true;
				}
			});
			advert = (ImageView) v.findViewById(R.id.screensaver_imageview);

			final ImageHelper imageHelper = ImageHelper.getInstance(activity);
			final String url = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
					GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
			final ArrayList<String> advertUrl = UpdateMenu.getAdvertImages();

			if (advertUrl.isEmpty()) {
				advert.setImageResource(R.drawable.ic_stub);
			} else {
				if (advertUrl.size() == 1) {
					// The local file name is the last path segment of the advert entry, so
					// "ads/promo.png" looks for promo.png in LOCAL_IMAGES_DIR. If that file is
					// absent, the server URL plus the full entry is loaded instead.
					String uriPath = Uri.fromFile(
							new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator
									+ advertUrl.get(0)
											.substring(advertUrl.get(0).lastIndexOf('/') + 1))).toString();
					File file;
                	int pos = uriPath.indexOf("://") + "://".length();
                	file = new File(uriPath.substring(pos));
					if (file.exists()) {
						imageHelper.loadImage(uriPath, advert);
					} else {
						imageHelper.loadImage(url + advertUrl.get(0), advert);
					}
				} else {
					// advertPos is not reset on start, so rotation resumes where the last
					// screensaver stopped, or at 0 when the list has since shrunk below it. With
					// three images the order is 0, 1, 2, 0 and so on.
					advertHandler = new Handler();

					// rotate through the advert images every 10 seconds
					final Runnable r = new Runnable() {
						public void run() {
							if (advertPos >= advertUrl.size())
								advertPos = 0;
							String uriPath = Uri.fromFile(
									new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator
											+ advertUrl.get(advertPos)
													.substring(advertUrl.get(advertPos).lastIndexOf('/') + 1))).toString();
							File file;
		                	int pos = uriPath.indexOf("://") + "://".length();
		                	file = new File(uriPath.substring(pos));
							if (file.exists()) {
								imageHelper.loadImage(uriPath, advert);
							} else {
								imageHelper.loadImage(url + advertUrl.get(advertPos), advert);
							}
							advertPos++;
							if (advertPos >= advertUrl.size())
								advertPos = 0;
							advertHandler.postDelayed(this, 10000);
						}
					};
					// Running once directly shows the first image at once; each later image
					// follows after a 10-second delay on the handler created above.
					r.run();
				}
			}
			popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * True from the moment the popup is built until a stop method dismisses it.
	 */
	public synchronized Boolean isScreenExist() {
		return popupWindow != null;
	}
}
