/*
 * Links the app UI to the bound MQTTService through Android Messengers. Requests to publish,
 * subscribe, unsubscribe, reconnect or post notices are packed into Bundles and sent as Messages.
 * IncomingHandler turns the service's replies into UI actions such as table login and logout,
 * order placement, menu reloads, member dialogs, pickup-number display and beacon home prompts.
 * Callers get the singleton with getInstance(Context) and call doBindService; each send runs on
 * its own thread, which waits in sendMessageToService until onServiceConnected has supplied the
 * service Messenger. The service link, bound flag, context and response listener are static, so
 * every instance and the handler share them, and the cases that cast the context need it to be the
 * hosting activity.
 */
package com.fenletor.mqtt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.fenletor.beacon.BeaconHelper;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.MenuActivity;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.ResponseListener;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.fragment.MenuListFragment;
import com.fenletor.gomenu.fragment.PlaceOrderFragment;
import com.fenletor.gomenu.model.GoMenuMode;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Modifier;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.layout.PickupNumberDisplay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTUIMessenger {
	private static final String TAG = MQTTUIMessenger.class.getSimpleName();

	/**
	 * Only getInstance(Context) fills this; neither constructor assigns it, so getInstance()
	 * returns null until that call has run.
	 */
	private static volatile MQTTUIMessenger instance = null; // Singleton

	// Reply from the service
	public static final int MQTT_REPLY_DISPLAY_QUEUE = -15;

	/**
	 * Message what codes that IncomingHandler switches on; any other code reaches the default case
	 * and is ignored.
	 */
	public static final int MQTT_ACTION_LINK_TABLE = 1;
	public static final int MQTT_ACTION_UNLINK_TABLE = 2;
	public static final int MQTT_ACTION_UPDATE_MENU = 3;
	public static final int MQTT_ACTION_UPDATE_APP = 4;

	public static final int MQTT_ACTION_STREE_PLACE_ORDER = 5;
	public static final int MQTT_ACTION_STREE_LOAD_ORDER = 6;
	public static final int MQTT_ACTION_REBOOT = 7;
	public static final int MQTT_ACTION_RELOAD_TABLE = 8;
	public static final int MQTT_ACTION_SAVE_ORDER = 9;
	public static final int MQTT_ACTION_RELOAD_MENU = 10;
	public static final int MQTT_ACTION_MEMBER_LINK = 11;
	public static final int MQTT_ACTION_LAST_ORDER_WARNING = 12;
	public static final int MQTT_ACTION_LAST_ORDER = 13;
	public static final int MQTT_ACTION_REFRESH_ITEM_QTY = 14;
	public static final int MQTT_ACTION_DISPLAY_QUEUE = 15;
	public static final int MQTT_ACTION_APPETISER_HOLD_LIST = 16;
	public static final int MQTT_ACTION_DISPLAY_HOME = 17;
	public static final int MQTT_ACTION_DISMISS_CART_DIALOG = 18;


	// Callback
	public static final int CALLBACK_ACTION_LAST_ORDER_WARNING = 1;
	/**
	 * Codes passed to MenuActivity.callbackAction by the two last-order cases of IncomingHandler.
	 */
	public static final int CALLBACK_ACTION_LAST_ORDER = 2;
	public static final int CALLBACK_ACTION_MOUMOUCLUB_HIDE_BUTTONS = 3;

	// mqtt service link
	static Messenger mService = null;
	/**
	 * doBindService sets this true as soon as binding is requested, before the connection arrives,
	 * so sendMessageToService also waits for mService to be non-null. It is cleared on unbind or
	 * when the service process dies.
	 */
	static boolean mIsBound = false;
	/**
	 * Attached as replyTo on every outgoing message, so the service knows which Messenger to
	 * answer through.
	 */
	static final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Static and replaced on every getInstance(Context) call, so all instances and IncomingHandler
	 * act on the most recently supplied context.
	 */
	private static Context mContext = null;
	/**
	 * Set by the link and unlink cases and reused later by the reload cases.
	 */
	private static ResponseListener mResponseListener;
	/**
	 * Held per instance, so doUnbindService must run on the same instance that called
	 * doBindService for unbindService to match this connection.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			// Set again here: after the service's process died, the binding reconnects it.
			mIsBound = true;
			Log.d(TAG, "Attached.");
			try {
				// register this client with the service
				Message msg = Message.obtain(null, MQTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected - process crashed.
			mService = null;
			mIsBound = false;
			Log.d(TAG, "Disconnected.");
		}
	};

	public MQTTUIMessenger() {
	}

	/**
	 * Sets the shared context but leaves the singleton field untouched.
	 */
	public MQTTUIMessenger(Context context) {
		mContext = context;
	}

	public static MQTTUIMessenger getInstance() {
		return instance;
	}

	/**
	 * Creates the instance on the first call only, but every call replaces the shared context. For
	 * example, a second activity calling this redirects all later handler UI work to itself.
	 */
	public static MQTTUIMessenger getInstance(Context context) {
		if (instance == null) {
			instance = new MQTTUIMessenger();
		}
		mContext = context;
		return instance;
	}

	/**
	 * Blocks the calling thread in 100 ms sleeps until a bind has been requested and
	 * onServiceConnected has set mService; an interrupt is only printed and the wait goes on. If
	 * the service never connects, the thread waits forever. Because the method is static
	 * synchronized, one thread at a time waits or sends, so queued requests go out in the order
	 * their threads win the lock, not necessarily the order they were started.
	 */
	private static synchronized void sendMessageToService(int what, Bundle bundle) {
		while (!mIsBound || mService == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Checked again after the wait because a disconnect on another thread can clear the link
		// in between; in that case the message is dropped.
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null, what);
				msg.replyTo = mMessenger;
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
	}

	// Running in a thread, as sending waits until the service is bound
	private static void sendMessageThread(final int what, final Bundle bundle) {
		// Each request gets its own thread, so callers, the UI thread included, never block on the
		// wait in sendMessageToService.
		new Thread(new Runnable() {
			public void run() {
				sendMessageToService(what, bundle);
			}
		}).start();
	}

	public void publishToBroker(String topic, String message) {
		this.publishToBroker(topic, message, 0);
	}

	public void publishToBroker(String topic, String message, int replyWhat) {
		Bundle bundle = new Bundle();
		bundle.putString("topic", topic);
		bundle.putString("message", message);
		bundle.putInt("replyWhat", replyWhat);
		// The bundle keys topic, message and replyWhat are what gets delivered to the service.
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROCKER, bundle);
	}

	public void ConnectToBroker() {
		// The empty bundle is enough here; the request code alone asks the service to reconnect.
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_RECONNECT_TO_BROKER, new Bundle());
	}

	public void subscribeToBroker(String[] topic) {
		// The topic is recorded locally and synchronously before the subscribe request goes out on
		// a thread, so the record exists even while the service is unbound.
		MQTTTopicFactory.getInstance(MQTTUIMessenger.mContext).appendTopic(topic);
		Bundle bundle = new Bundle();
		bundle.putStringArray("topic", topic);
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_SUBSCRIBE_TO_BROKER, bundle);
	}

	public void unsubscribeToBroker(String[] topic) {
		Bundle bundle = new Bundle();
		bundle.putStringArray("topic", topic);
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_TO_BROKER, bundle);
	}

	public void unsubAllTables() {
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_ALL_TABLES, new Bundle());
	}

	public void unsubUnusedTables() {
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_UNUSED_TABLES, new Bundle());
	}

	/**
	 * Needs a non-null context from getInstance(Context) or the constructor. BIND_AUTO_CREATE
	 * starts the service if it is not running. The flag is raised at once, so senders queued
	 * before the connection completes wait only on mService.
	 */
	public void doBindService() {
		Log.d(TAG, "Binding.");
		mContext.bindService(new Intent(mContext, MQTTService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Unregisters before unbinding, so the service is told to drop mMessenger while the link still
	 * works. mService is left set, but with mIsBound false, later sends wait until the next bind.
	 */
	public void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, MQTTService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			mContext.unbindService(mConnection);

			mIsBound = false;
		}
		Log.d(TAG, "Unbinding.");
	}

	// Dice

	public void addDiceMessage(JSONObject obj) {
		Bundle bundle = new Bundle();
		// All dice and GoMenu notices below use MSG_PUBLISH_NOTIFICATION_TO_TOPIC, carrying a fixed
		// topic and a JSON string message.
		String topic = MQTTService.ADD_MESSAGE_TOPIC;
		bundle.putString("topic", topic);
		try {

			// Unlike the overload below, the caller's object is sent unchanged, with no id,
			// tableno or time added.
			bundle.putString("message", obj.toString());
			Log.d(TAG, "topic " + topic);
			Log.d(TAG, "message " + obj.toString());
			MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addDiceMessage(String action) {
		String unique_uuid = getUniqueId();
		String tableno = getTableNum();
		String time = getTime();
		Bundle bundle = new Bundle();
		String topic = MQTTService.ADD_MESSAGE_TOPIC;
		bundle.putString("topic", topic);
		try {
			// Example payload: {"action":"x","id":"k1234","tableno":"12","time":"14:05:09"}.
			// tableno is "" when no table number is stored.
			JSONObject obj = new JSONObject();
			obj.put("action", action);
			obj.put("id", unique_uuid);
			obj.put("tableno", tableno);
			obj.put("time", time);

			bundle.putString("message", obj.toString());
			Log.d(TAG, "topic " + topic);
			Log.d(TAG, "message " + obj.toString());
			MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addCustomDiceMessage(String customMessage) {
		String unique_uuid = getUniqueId();
		String tableno = getTableNum();
		String time = getTime();
		Bundle bundle = new Bundle();
		String topic = MQTTService.ADD_MESSAGE_TOPIC;
		bundle.putString("topic", topic);
		try {

			JSONObject obj = new JSONObject();
			obj.put("action", "addMessage");
			obj.put("message", customMessage);
			// The same text goes under both the message and msg keys, so a reader of either key
			// gets it.
			obj.put("msg", customMessage);
			obj.put("id", unique_uuid);
			obj.put("tableno", tableno);
			obj.put("time", time);

			bundle.putString("message", obj.toString());
			Log.d(TAG, "topic " + topic);
			Log.d(TAG, "message " + obj.toString());
			MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one random lowercase letter (the loop runs once) followed by the current millisecond
	 * count; for example, letter q and a count of 1234 give q1234. Two calls in the same
	 * millisecond collide whenever they draw the same letter, a 1 in 26 chance.
	 */
	public String getUniqueId() {
		String unique_uuid = "";

		Random r = new Random();
		String alphabet = "abcdefghijklmnopqrstuvwxyz";
		int n = alphabet.length();
		for (int i = 0; i < 1; i++) {
			unique_uuid += alphabet.charAt(r.nextInt(n));
		}
		unique_uuid += Calendar.getInstance().getTimeInMillis();
		return unique_uuid;
	}

	/**
	 * Reads the table number from the goMenuWSClient preferences and returns "" when none is
	 * stored.
	 */
	public String getTableNum() {
		SharedPreferences settings = mContext.getSharedPreferences(
				"goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		return settings.getString("tableNum", "");
	}

	/**
	 * 24-hour local time with seconds, for example 14:05:09; a new formatter is built on each
	 * call.
	 */
	public String getTime() {
		SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
		return format1.format(Calendar.getInstance().getTime());
	}

	// Gomenu
	public void cancelOctopusTransaction() {
		Bundle bundle = new Bundle();
		// The message is an empty JSON object "{}", so the topic alone carries the request.
		bundle.putString("topic", MQTTService.CANCEL_OCTOPUS_TRANSACTION_TOPIC);
		bundle.putString("message", new JSONObject().toString());
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
	}

	// Moumou Club
	public void sendWaitBotHome(String bot) {
		Bundle bundle = new Bundle();
		// The bot id is appended to the base topic as is; sendWaitBotHomeByTopic takes a complete
		// topic instead.
		bundle.putString("topic", MQTTService.SEND_BOT_HOME_TOPIC + bot);
		bundle.putString("message", new JSONObject().toString());
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
	}

	public void sendWaitBotHomeByTopic(String topic) {
		Bundle bundle = new Bundle();
		bundle.putString("topic", topic);
		bundle.putString("message", new JSONObject().toString());
		MQTTUIMessenger.sendMessageThread(MQTTService.MSG_PUBLISH_NOTIFICATION_TO_TOPIC, bundle);
	}

	/**
	 * Built once during class initialisation through the static mMessenger with the no-argument
	 * Handler constructor, so it runs on the Looper of the thread that first loads this class. All
	 * the state it touches is static. The outer catch logs any exception for a single message, so
	 * a wrong context type, a missing fragment or a bad payload skips that message without
	 * stopping later ones.
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				switch (msg.what) {

				// Login to GoMenu
				case MQTT_ACTION_LINK_TABLE:
					// Missing keys default to "", so processLogin still runs with empty values.
					final String tableNum = bundle.getString(
							mContext.getString(R.string.mqtt_tableNum), "");
					final String numPeople = bundle.getString(
							mContext.getString(R.string.mqtt_numPeople), "");
					String[] queueTopic = new String[] { "wo/gm/qrcodeid/"
							+ bundle.getString(mContext.getString(R.string.mqtt_qrcodepageid), "")
							+ '/' };
					// Replaces the shared listener, which the reload cases later reuse.
					mResponseListener = new ResponseListener() {

						@Override
						public void responseSuccessfully() {
							// On login success, waits 1 s and then subscribes to the table topic;
							// for example, table 12 gives wo/gm/table/12/. The request goes
							// straight to the service and is not recorded through MQTTTopicFactory
							// the way subscribeToBroker records it.
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Bundle bundle = new Bundle();

									String subscribe = "wo/gm/table/" + tableNum + '/';
									bundle.putStringArray("topic", new String[] { subscribe });
									sendMessageThread(MQTTService.MSG_SUBSCRIBE_TO_BROKER, bundle);
									Looper.myLooper().quit(); // the loop below returns at once and the thread ends
									Looper.loop();

								}
							}).start();
						}

						@Override
						public void responseFailed(String message) {
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									Looper.myLooper().quit(); // the loop below returns at once and the thread ends
									Looper.loop();
								}
							}).start();
						}

						@Override
						public void onCancelled() {
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									Looper.myLooper().quit(); // the loop below returns at once and the thread ends
									Looper.loop();
								}
							}).start();
						}

					};
					GoMenuUIManager.processLogin(mContext, tableNum, numPeople, mResponseListener);
					break;

				// Logout from GoMenu
				case MQTT_ACTION_UNLINK_TABLE:
					// A null default marks a logout with no table; in that case no listener is
					// attached and nothing is published back.
					final String tableNum3 = bundle.getString(
							mContext.getString(R.string.mqtt_tableNum), null);

					if (tableNum3 != null) {
						mResponseListener = new ResponseListener() {

							@Override
							public void responseSuccessfully() {

								new Thread(new Runnable() {
									public void run() {
										Looper.prepare();
										Bundle bundle = new Bundle();
										String topic = "wo/gm/table/" + tableNum3 + '/';
										String message = "{\"status\":\"success\"}";
										bundle.putString("topic", topic);
										bundle.putString("message", message);
										// Publish and unsubscribe go out on separate threads, so
										// the unsubscribe can reach the service first.
										sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROCKER, bundle);

										Bundle bundle2 = new Bundle();
										String s[] = new String[] { "wo/gm/table/" + tableNum3
												+ '/' };
										Log.d(TAG, s.toString());

										bundle2.putStringArray("topic", s);
										sendMessageThread(MQTTService.MSG_UNSUBSCRIBE_TO_BROKER, bundle2);

										Looper.myLooper().quit(); // the loop below returns at once and the thread ends
										Looper.loop();
									}
								}).start();
							}

							@Override
							public void responseFailed(final String message) {
								new Thread(new Runnable() {
									public void run() {
										Looper.prepare();
										Bundle bundle = new Bundle();
										String topic = "wo/gm/table/" + tableNum3 + '/';
										// Double quotes are swapped for single quotes so an
										// embedded quote does not end the JSON string; for
										// example, bad "x" becomes {"status":"fail","note":"bad
										// 'x'"}.
										String messages = "{\"status\":\"fail\",\"note\":\""
												+ message.replaceAll("\"", "'") + "\"}";
										bundle.putString("topic", topic);
										bundle.putString("message", messages);
										sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROCKER, bundle);
										Looper.myLooper().quit(); // the loop below returns at once and the thread ends
										Looper.loop();
									}
								}).start();
							}

							@Override
							public void onCancelled() {
								new Thread(new Runnable() {
									public void run() {
										Looper.prepare();
										Bundle bundle = new Bundle();
										String topic = "wo/gm/table/" + tableNum3 + '/';
										// Cancellation is reported as a failure with the fixed
										// note execute timeout.
										String messages = "{\"status\":\"fail\",\"note\":\"execute timeout\"}";
										bundle.putString("topic", topic);
										bundle.putString("message", messages);
										sendMessageThread(MQTTService.MSG_PUBLISH_TO_BROCKER, bundle);
										Looper.myLooper().quit(); // the loop below returns at once and the thread ends
										Looper.loop();
									}
								}).start();
							}

						};
					} else {
						// Cleared so that the reload cases stop reusing the previous table's
						// listener.
						mResponseListener = null;
					}

					GoMenuUIManager.processLogout(mContext, mResponseListener);
					break;

				// Update gomenu
				case MQTT_ACTION_UPDATE_MENU:
					// Defaults to false when the flag is absent; the admin password resource is
					// passed as both password arguments.
					Boolean simultaneousUpdate = bundle.getBoolean(
							mContext.getString(R.string.mqtt_downloadImage), false);
					GoMenuUIManager.validatePasswordAndDownload(mContext, mContext.getResources()
							.getString(R.string.adminPassword), mContext.getResources().getString(
							R.string.adminPassword), simultaneousUpdate);
					break;

				// Update application
				case MQTT_ACTION_UPDATE_APP:
					GoMenuUIManager.checkApplicationUpdate(mContext, true);
					break;

				// Spell Streetplace order action
				case MQTT_ACTION_STREE_PLACE_ORDER:
					// Adds one random catalog item with quantity 1 or 2, confirms, waits 1 s on
					// this handler's thread, then submits. The index is nextInt(size - 1) + 1, so
					// entry 0 is never picked: with 5 items, nextInt(4) yields 0 to 3 and the
					// index is 1 to 4. A catalog of one item makes nextInt(0) throw; the exception
					// is caught below and nothing is ordered.
					try {
						List<Item> catalog = ShoppingCartHelper.getCatalog();
						Random rand = new Random();
						final FragmentManager fragMgr = ((FragmentActivity) mContext)
								.getSupportFragmentManager();
						for (int i = 0; i < 1; i++) {
							Item item = catalog.get(rand.nextInt(catalog.size() - 1) + 1);
							final int quantity = rand.nextInt(2) + 1;

							ShoppingCartHelper.setQuantity(item, quantity);
							Log.d(TAG,
									String.format("item %1$s %2$d", item.getDesc(),
											quantity));

						}
						GoMenuUIManager.confirmOrder(fragMgr);
						Thread.sleep(1000);
						PointsoftWSClient.ConnectionTask connectionTask = new PointsoftWSClient.ConnectionTask(
								mContext, 5, true);

						connectionTask.setResponseListener(new ResponseListener() {

							@Override
							public void responseSuccessfully() {
								// Reset the cart after the order was placed
								if (BuildConfig.FLAVOR.matches("_backupItacho")) {
									ShoppingCartHelper.clear();
									for (int i = 0; i < ShoppingCartHelper.getPointsoftModifier()
											.size(); i++) {
										Modifier mo = ShoppingCartHelper
												.getPointsoftModifier().get(i);

										mo.isChecked = false;
									}
								} else {
									ShoppingCartHelper.clear();
									for (int i = 0; i < ShoppingCartHelper.getModifier().size(); i++) {
										Modifier mo = ShoppingCartHelper.getModifier().get(i);
										mo.isChecked = false;
									}
								}
								// POP_BACK_STACK_INCLUSIVE pops the "menuListBackStack" entry
								// itself as well.
								fragMgr.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}

							@Override
							public void responseFailed(String message) {
								// Notice user there was an error
								GoMenuUIManager.openErrorDialog((Activity) mContext, String.format(
										ResourcesHelper.getStrings().get("submit_order_error_message")
												.toString(), message));
							}

							@Override
							public void onCancelled() {
							}

						});
						connectionTask.execute();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// load order
				case MQTT_ACTION_STREE_LOAD_ORDER:
					// Any failure here, such as a context that is not a FragmentActivity, is
					// swallowed without logging.
					try {
						GoMenuUIManager.checkOrder(((FragmentActivity) (mContext))
								.getSupportFragmentManager(), ((FragmentActivity) (mContext)));
					} catch (Exception e) {
					}
					break;

				// Reboot
				case MQTT_ACTION_REBOOT:
					Utils.rebootDevice(mContext);
					break;

				// Reload order
				case MQTT_ACTION_RELOAD_TABLE:
					// Uses whatever listener the last link or unlink left, which is null if
					// neither has run or after an unlink with no table.
					String tableNum2 = bundle
							.getString(mContext.getString(R.string.mqtt_tableNum), "");
					String numPeople2 = bundle
							.getString(mContext.getString(R.string.mqtt_numPeople), "");
					GoMenuUIManager.processReload(mContext, tableNum2, numPeople2, mResponseListener);
					break;

				// Save Order
				case MQTT_ACTION_SAVE_ORDER:
					// The token defaults to "". If no fragment is tagged shoppingCart, the call
					// throws and the outer catch logs it.
					Log.d(TAG, "Save Order MQTT Received");
					String orderToken = bundle.getString(
							mContext.getString(R.string.mqtt_saveOrder), "");
					PlaceOrderFragment placeOrderFragment = (PlaceOrderFragment) ((FragmentActivity) mContext)
							.getSupportFragmentManager().findFragmentByTag("shoppingCart");
					placeOrderFragment.placeOrderSuccess(orderToken);
					break;

				// Reload Menu
				case MQTT_ACTION_RELOAD_MENU:
					// Preorder only
					if (GoMenuMode.PreOrder.getMode() == BuildConfig.mode) {
						// Pre-order mode only shows a reload notice; other modes reload the stored
						// table below.
						GoMenuUIManager.notifyReload(mContext);
					} else {
						SharedPreferences settings = mContext.getSharedPreferences(
								"goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
						String tNumber = settings.getString("tableNum", "");
						int num = settings.getInt("numOfPeople", 0);
						// Reloads only when a table number is stored; numOfPeople defaults to 0
						// and is sent as the string "0".
						if (!TextUtils.isEmpty(tNumber)) {
							GoMenuUIManager.processReload(mContext, tNumber, num + "",
									mResponseListener);
						}
					}
					break;

				// Member Link Account
				case MQTT_ACTION_MEMBER_LINK:
					// The dialog opens only when the shown flag is false and no non-empty member
					// number is stored. The flag is set before opening and cleared on dismiss, so
					// one dialog shows at a time, and once a member number is saved every later
					// link is ignored. The flag lives in the default preferences and the member
					// data in goMenuWSClient.
					final SharedPreferences globalPref = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					final SharedPreferences settings2 = mContext.getSharedPreferences(
							"goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);

					boolean isMemberDialogShown = globalPref.getBoolean(
							mContext.getString(R.string.mqtt_memberDialogShown), false);
					String setedMember = settings2.getString("member", "");
					boolean isSetedMember = !setedMember.isEmpty();

					if (!(isMemberDialogShown || isSetedMember)) {
						List<AlertDialog> dialogList = GoMenuUIManager.getDialogList();
						globalPref.edit()
								.putBoolean(mContext.getString(R.string.mqtt_memberDialogShown),
										true).commit();

						String memberName = bundle.getString(
								mContext.getString(R.string.mqtt_memberName), "");
						final String memberNumber = bundle.getString(
								mContext.getString(R.string.mqtt_memberNum), "");
						String memberMsg = bundle.getString(mContext.getString(R.string.mqtt_memberMsg),
								"");
						String memberType = bundle.getString(
								mContext.getString(R.string.mqtt_memberType), "");

						// Save member info
						settings2.edit().putString("member", memberNumber)
								.putString("memberName", memberName)
								.putString("memberMsg", memberMsg)
								.putString("memberType", memberType).commit();

						// Display dialog
						AlertDialog d = GoMenuUIManager.openDialog((Activity) mContext,
								R.string.dialog_title_msg, memberMsg);
						dialogList.add(d);
						// Dismissing resets the flag, clears the tracked dialogs and replaces the
						// main container with a new MenuListFragment tagged menuList.
						d.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								globalPref
										.edit()
										.putBoolean(
												mContext.getString(R.string.mqtt_memberDialogShown),
												false).commit();
								GoMenuUIManager.clearDialogList();

								FragmentTransaction transaction = ((FragmentActivity) mContext)
										.getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.MainActivityUI, new MenuListFragment(),
										"menuList");
								transaction.commit();
							}
						});
					}
					break;

				// Last Order warning
				case MQTT_ACTION_LAST_ORDER_WARNING:
					((MenuActivity) mContext).callbackAction(CALLBACK_ACTION_LAST_ORDER_WARNING);
					break;

				// Last Order
				case MQTT_ACTION_LAST_ORDER:
					((MenuActivity) mContext).callbackAction(CALLBACK_ACTION_LAST_ORDER);
					break;

				// Acted on only in the goMenuBoard flavor; other builds ignore it. outOfStock must
				// hold a JSON array, otherwise the parse throws and the outer catch logs it. The
				// menuList fragment is refreshed only when the helper reports a change.
				case MQTT_ACTION_REFRESH_ITEM_QTY:
					if (!BuildConfig.FLAVOR.matches("goMenuBoard"))
						break;
					JSONArray itemQty = new JSONArray(bundle.getString("outOfStock"));
					boolean changed = ShoppingCartHelper.refreshAllItemItemQty(itemQty);

					if (changed) {
						MenuListFragment fm = (MenuListFragment) ((FragmentActivity) (mContext))
								.getSupportFragmentManager().findFragmentByTag("menuList");
						fm.refreshPage();
					}

					break;

				case MQTT_ACTION_DISPLAY_QUEUE:

					ArrayList<String> numbers = msg.getData().getStringArrayList("numbers");
					String callNumber = msg.getData().getString("callNumber");

					try {

						PickupNumberDisplay instance = PickupNumberDisplay.getInstance(mContext);
						Log.d(TAG, "1");
						// Updates only while the display view has a parent. A non-empty callNumber
						// is shown explicitly; a null or empty one falls back to the no-argument
						// showNumber.
						if (instance.getParent() != null) {

							Log.d(TAG, "2");
							instance.setNumberList(numbers);
							Log.d(TAG, "3");
							Log.d(TAG, "3.1" + callNumber);
							if (callNumber != null && !callNumber.isEmpty()) {
								Log.d(TAG, "4");
								instance.showNumber(callNumber);
							} else {
								Log.d(TAG, "5");
								instance.showNumber();
							}
							Log.d(TAG, "6");

						}
						Log.d(TAG, "7");
					} catch (Exception e) {

						Log.d(TAG, "display pickup error", e);
					}

					break;

				case MQTT_ACTION_APPETISER_HOLD_LIST:
					// The list from the bundle replaces the stored appetiser-hold table list; a
					// missing key passes null.
					ShoppingCartHelper.setAppetiserHoldTableList(bundle
							.getStringArrayList("appetiserHoldList"));
					break;

				case MQTT_ACTION_DISPLAY_HOME:
					// Display and speech parameters are set every time. The reminder is set only
					// when both reminderTime and reminderMsg are present.
					BeaconHelper.instance.displayMsg = bundle.getString("displayMsg");
					BeaconHelper.instance.setSpeechParameters(bundle.getString("speechCode"),
							bundle.getString("speechLocation"), bundle.getString("speechMsg"));

					if (bundle.containsKey("reminderTime") && bundle.containsKey("reminderMsg")) {
						BeaconHelper.instance.setWearReminder(bundle.getString("reminderMsg"),
								bundle.getInt("reminderTime"));
					}

					// With detectSensor true, each comma-separated sensor id maps to the same home
					// token (for example, A1,B2 gives two entries), and then the beacon service
					// starts; a missing sensorId throws on split and is logged. Otherwise the
					// return-home dialog opens, with delayDisplay defaulting to 0.
					boolean cartMapping = bundle.getBoolean("detectSensor", false);
					if (cartMapping) {
						String cart = bundle.getString("sensorId");
						String[] carts = cart.split(",");
						for (int i = 0; i < carts.length; i++) {
							BeaconHelper.instance.cartMapping.put(carts[i],
									bundle.getString("homeToken"));
						}
						BeaconHelper.instance.startService();
					} else {
						String token = bundle.getString("dialogToken");
						String homeTopic = bundle.getString("homeTopic");
						int delay = bundle.getInt("delayDisplay");

						BeaconHelper.instance.displayReturnHomeDialog(mContext, token,
								homeTopic, delay);
					}

					break;
				case MQTT_ACTION_DISMISS_CART_DIALOG:
					// A missing bot key gives "", which is passed on to clearDialog.
					String bot = bundle.getString("bot", "");
					BeaconHelper.instance.clearDialog(bot);
					break;

				default:
					break;
				}

			} catch (Exception e) {
				Log.e(TAG, IncomingHandler.class.getSimpleName(), e);
			}
		}
	}

}
