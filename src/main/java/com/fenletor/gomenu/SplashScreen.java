/*
 * Runs the app's startup sequence behind a looping fade animation. onCreate sets the locale and
 * project folders, then starts a worker thread with its own Looper. That thread deletes the files
 * in the local APK folder, moves a Wi-Fi config from Downloads into the project folder, brings
 * Wi-Fi up and works out the server download URL. On the first start in a process it downloads the
 * config, menu, advert, call-service and layout files before running InitCheckAsync; otherwise it
 * runs InitCheckAsync at once. InitCheckAsync loads config, starts two services, builds strings
 * and menu off the UI thread, then logs in or opens the home or menu screen.
 */
package com.fenletor.gomenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.ResponseListener;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.network.NetworkHelper;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.mqtt.MQTTService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class SplashScreen extends Activity {
	static final String TAG = SplashScreen.class.getSimpleName();

	// Splash screen timer
	protected boolean _active = true;
	protected int _splashTime = 5000; // time to display the splash screen in
										// ms
	
	private InitCheckAsync initCheckTask = null;
	/**
	 * Second stage of startup. Every path of the worker thread ends by executing the single
	 * instance made in onCreate, and an AsyncTask instance can only be executed once.
	 */
	public class InitCheckAsync extends AsyncTask<Void, Integer, Void> {
		
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		Log.d(TAG, "onPreExecute");
    		SplashScreen activity = SplashScreen.this;
    		
			// Runs on the UI thread before doInBackground, so config is initialised before the
			// services start and before the menu is built.
			GoMenuConfig.getInstance().InitConfig();
			activity.startService(new Intent(activity.getApplicationContext(), MQTTService.class));
			activity.startService(new Intent(activity.getApplicationContext(), GoMenuService.class));
    	}
		
    	@Override
    	protected Void doInBackground(Void ... params) {
    		Log.d(TAG, "doInBackground");
    		SplashScreen activity = SplashScreen.this;
    		
			ResourcesHelper.setStrings(activity);
    		// Strings and menu are built here on the background thread, so the splash animation
    		// keeps running meanwhile.
    		ShoppingCartHelper.setupMenu(activity, true, null);
			
			return null;
    	}
		
    	@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onPostExecute");
    		SplashScreen activity = SplashScreen.this;

    		// Records that startup completed; commit writes synchronously, before any navigation
    		// below.
    		PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit().putBoolean("initialized", true).commit();
    		
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    		// autoLogin "-1" turns auto-login off. "-2" logs in with the stored table number,
    		// falling back to def_tableNo; any other value logs in with table "-1". matches needs
    		// the whole string to match, so "-10" does not count as "-1".
    		if (!BuildConfig.autoLogin.matches("-1")) {
    			String tableNo = "-1";
    			if (BuildConfig.autoLogin.matches("-2")) {
	    			tableNo = prefs.getString(activity.getString(R.string.pref_tableNo), activity.getString(R.string.def_tableNo));
    			}
    			GoMenuUIManager.processLogin(activity, tableNo, "1", null);
    		} else {
				Intent mainIntent = new Intent(activity.getBaseContext(), HomeActivity.class);
				boolean skipHomeOn = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).getBoolean(GoMenuConfig.PREF_SKIP_HOME_ON, false);
				// Either the testLayout field or the stored skip-home flag sends the user straight
				// to MenuActivity instead of HomeActivity.
				if (activity.testLayout || skipHomeOn) {
					mainIntent = new Intent(activity.getBaseContext(), MenuActivity.class);
				}
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.finish();
				GoMenuUIManager.clearDialogList();
				activity.startActivity(mainIntent);
    		}
    		
			super.onPostExecute(result);
		}

		/**
		 * On cancel, login and the skip-home check are skipped and HomeActivity is always opened.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
    		SplashScreen activity = SplashScreen.this;
    		
			Intent mainIntent = new Intent(activity.getBaseContext(), HomeActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.finish();
			GoMenuUIManager.clearDialogList();
			activity.startActivity(mainIntent);
		}
    }

	/**
	 * Static, so it survives re-creation of this activity in the same process: the file download
	 * runs only for the first SplashScreen of the process.
	 */
	private static boolean firstStartup = true;
	private String panelName;
	private boolean testLayout = false;	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		if (BuildConfig.defaultLang.matches("EN")) {
			GoMenuUIManager.changeLocale(this, Locale.ENGLISH.getLanguage(), false);
		} else {
			GoMenuUIManager.changeLocale(this, Locale.CHINESE.getLanguage(), false);
		}
		setContentView(R.layout.activity_splash);
		
		// Created before the worker thread starts, because every path of that thread ends in
		// initCheckTask.execute().
		initCheckTask = new InitCheckAsync();
		
		// initialize folder structure and remove old contents
		GoMenuConfig.initProjectFolders();
		GoMenuConfig.cleanLogFolder();
				
		// Blocking work (file moves, Wi-Fi waits, preference writes) runs here, so onCreate
		// returns and the animation can start.
		Thread WorkerThread = new Thread(new Runnable() {
			public void run() {
				// The Toast shown later on this thread needs a Looper.
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
				
				File directory = new File(GoMenuConfig.LOCAL_APK_DIR);
				File[] files = directory.listFiles();
				// Every file in the APK folder is removed on each start.
				for (File apk : files) {
					apk.setExecutable(true);
					apk.delete();
				}
				
				// The pattern accepts names such as wificonfig.json, wificonfig-2.xml or
				// wificonfig123.json; the unescaped dot matches any single character.
				files = Utils.listFilesMatching(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wificonfig([0-9-]+|).(json|xml)");
				if (files.length > 0) {
					Log.d(TAG, "wificonfig found!");
					for (File f : files) {
						Log.d(TAG, f.getAbsolutePath());
					}
					// Only the last entry of the returned array is moved, to WIFI_CONFIG_FILE_NAME
					// in the project folder; any others stay in Downloads.
					files[files.length - 1].renameTo(new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.WIFI_CONFIG_FILE_NAME));
				}
				
				NetworkHelper.setWifiNetwork(SplashScreen.this);
				NetworkHelper.setChannelMapping(getResources());
				
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// With no network up, known Wi-Fi configurations are added and the thread waits
				// half a second before checking the connection type.
				if (!Utils.isNetworkAvailable(getApplicationContext())) {
					NetworkHelper.addWifiConfigures(wifiManager);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				ConnectivityManager cm = (ConnectivityManager) SplashScreen.this
				        .getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				boolean isWifi = false;
				// An exception while reading the type counts as Wi-Fi, which skips the enabling
				// and the connection wait below.
				try {
		            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		                isWifi = true;
				} catch (Exception e) {
					Log.e(TAG, "check wifi", e);
					isWifi = true;
				}
				
				// Runs when there is no active network or the active one is not Wi-Fi.
				if (!isWifi) {
					Log.d(TAG, "turn on wifi");
					// false when the system refuses to turn Wi-Fi on: then there is nothing to wait for
					boolean wifiEnabling = wifiManager.setWifiEnabled(true);
					// Polls every 100 ms, with no time limit, until Wi-Fi reports enabled.
					while (wifiEnabling && !wifiManager.isWifiEnabled()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The wait only happens if there was an active network at first. It continues
					// while the active network is not connected and stops as soon as it is
					// connected or none is active.
					if (netInfo != null) {
						Log.d(TAG, "connecting to wifi");
						while (netInfo != null && !netInfo.isConnected()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// a NetworkInfo is a snapshot that never changes: ask for the current one
							netInfo = cm.getActiveNetworkInfo();
						}
					}
				}
				
				// The chosen URL is written to both the private goMenuConfig store and the default
				// shared preferences.
				SharedPreferences prefs = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
				boolean demo = sharedPrefs.getBoolean(getString(R.string.pref_demo), false);
				boolean useLocalSettings = sharedPrefs.getBoolean(getString(R.string.pref_useLocalSettings), false);
				SharedPreferences.Editor editor = prefs.edit();
				SharedPreferences.Editor defaultEditor = sharedPrefs.edit();
				
				// Demo mode skips URL detection and downloads and goes straight to InitCheckAsync.
				if (!demo) {
					String downloadUrl = sharedPrefs.getString(getString(R.string.pref_serverDownloadUrl), getString(R.string.def_serverDownloadUrl));
					if (!useLocalSettings && Utils.isNetworkAvailable(SplashScreen.this)) {
			    		String tempUrl = NetworkHelper.getLocalIpAddress();
			    		if (tempUrl != null && !tempUrl.isEmpty()) {
			    			tempUrl = "http://" + tempUrl.replaceFirst(".[0-9]+$", BuildConfig.defaultIp);
			    			downloadUrl = tempUrl;
			    			Log.d(TAG, String.format("tempUrl : %1$s", tempUrl));
			    		}
					}
					Log.d(TAG, "downloadUrl : " + downloadUrl);
					editor.putString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, downloadUrl).commit();
					defaultEditor.putString(getString(R.string.pref_serverDownloadUrl), downloadUrl).commit();

					Toast.makeText(getApplicationContext(), "Connected to " + downloadUrl, Toast.LENGTH_LONG).show();
					if (firstStartup) {
						firstStartup = false;
						// Re-read from goMenuConfig, which was just committed with the same URL.
						downloadUrl = prefs.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
						String downloadFolder = prefs.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_FOLDER, GoMenuConfig.DEF_SERVER_DOWNLOAD_FOLDER);
						List<DownloadTask> list = new ArrayList<DownloadTask>();
						list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.CONFIG_FILE_NAME, ""));
						list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.MENU_FILE_NAME, ""));
						list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.ADVERTLIST_FILE_NAME, ""));
						list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.CALL_SERVICE_FILE_NAME, ""));
						panelName = sharedPrefs.getString(SplashScreen.this.getString(R.string.pref_panelName), "");
						// An empty panel name selects LAYOUT_FILE + ".json"; a name such as "bar"
						// selects LAYOUT_FILE + "_bar.json".
						if (!panelName.matches("")) {
							panelName = "_" + panelName;
						}
						list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.LAYOUT_FILE + panelName + ".json", ""));
						// The extra menu config file is fetched only for the moumouclub product
						// flavor.
						if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
							list.add(new DownloadTask(downloadUrl + downloadFolder + GoMenuConfig.MENU_CONFIG_FILE_NAME, ""));
						}
						final DownloadTask[] downloadTaskList = list.toArray(new DownloadTask[list.size()]);
						DownloadFileTask downloadFileTask = new DownloadFileTask(SplashScreen.this, null, true, false);
						downloadFileTask.setResponseListener(new ResponseListener() {
							@Override
							public void responseSuccessfully() {
								// Success, failure and cancel all do the same thing. Each file is
								// moved from its downloading path to its destination path, then
								// startup continues, so a failed download does not stop the app
								// from starting.
								for (int i = 0; i < downloadTaskList.length; i++) {
									File downloadingFile = new File(downloadTaskList[i].downloadingPath);
									File destinationFile = new File(downloadTaskList[i].destinationPath);
									Log.d(TAG, "replace file to : " + destinationFile.getAbsolutePath());
									downloadingFile.renameTo(destinationFile);
								}
								initCheckTask.execute();
							}

							@Override
							public void responseFailed(String exception) {
								for (int i = 0; i < downloadTaskList.length; i++) {
									File downloadingFile = new File(downloadTaskList[i].downloadingPath);
									File destinationFile = new File(downloadTaskList[i].destinationPath);
									Log.d(TAG, "replace file to : " + destinationFile.getAbsolutePath());
									downloadingFile.renameTo(destinationFile);
								}
								initCheckTask.execute();
							}

							@Override
							public void onCancelled() {
								for (int i = 0; i < downloadTaskList.length; i++) {
									File downloadingFile = new File(downloadTaskList[i].downloadingPath);
									File destinationFile = new File(downloadTaskList[i].destinationPath);
									Log.d(TAG, "replace file to : " + destinationFile.getAbsolutePath());
									downloadingFile.renameTo(destinationFile);
								}
								initCheckTask.execute();
							}
						});
						downloadFileTask.execute(downloadTaskList);
					} else {
						// Posted to the UI thread so that InitCheckAsync is started from the main
						// thread, where its onPreExecute starts the services.
						runOnUiThread(new Runnable() {
					        public void run() {
								initCheckTask.execute();
							}
					    });
					}
				} else {
					runOnUiThread(new Runnable() {
				        public void run() {
							initCheckTask.execute();
						}
				    });
				}
				
				// Blocks here, handling messages queued to this thread's Looper, such as those of
				// the Toast above.
				Looper.loop(); //Loop in the message queue
			}
		}
		);
		WorkerThread.start();
		
		// Fade-out and fade-in each take 2 s and start each other when they end, so the splash
		// image pulses for as long as it is shown.
		final ImageView splash = (ImageView) findViewById(R.id.splash);
		final Animation fadein = new AlphaAnimation(0, 1);
		final Animation fadeout = new AlphaAnimation(1, 0);
		fadein.setDuration(2000);
		fadein.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadeout);
			}
		});
		fadeout.setDuration(2000);
		fadeout.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				splash.startAnimation(fadein);
			}
		});
		splash.startAnimation(fadeout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Marks the splash screen as inactive when it is touched.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		// Returns true for every event, so all touches are consumed here.
		return true;
	}
	
	/**
	 * Returns true if any entry from getAllNetworkInfo is connected; an exception is logged and
	 * gives false.
	 */
	boolean isOnline() {
		boolean bConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			android.net.NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			for (int i=0;i<networkInfos.length;i++) {
				if (networkInfos[i].isConnected()) {
					bConnected = true;
				}
			}
		}
		catch (Exception e) {
			Log.d("SS","isOnline error : " + e.toString());
		}
		return bConnected;
	}

}
