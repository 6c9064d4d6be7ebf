/*
 * Talks to a SOAP web service for a table-ordering app, turning each numbered operation into one
 * asynchronous request, response and parse cycle. A caller creates a ConnectionTask with an
 * operation code, optionally sets a listener and extra fields, then executes it. onPreExecute
 * reads stored settings and table state and builds the request on the calling thread.
 * doInBackground sends it through connectWebService, or uses canned XML in demo mode, parses the
 * reply and writes results back to shared preferences. onPostExecute reports the outcome to the
 * listener. Context, preferences, editor, device id and transport are static and shared by every
 * task and by the outer class.
 */
package com.fenletor.gomenu.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.network.NetworkHelper;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.monitor.client.core.WebGoDatabase;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds the static state that tasks read and overwrite: each new ConnectionTask or
 * PointsoftWSClient replaces mContext, and each onPreExecute replaces pref, editor, uid, NAMESPACE
 * and URL.
 */
public class PointsoftWSClient {

	private static final String TAG = PointsoftWSClient.class.getSimpleName();

	/**
	 * Overwritten by every onPreExecute with the primary or secondary namespace; requests capture
	 * it when they are built.
	 */
	private static String NAMESPACE = "";

	/**
	 * Overwritten by every onPreExecute; each task copies it into its own url field right away.
	 */
	private static String URL = "";

	/**
	 * Set by init and by every onPreExecute; the parsing code in doInBackground writes results
	 * through this editor.
	 */
	static SharedPreferences pref;
	static SharedPreferences.Editor editor;

	/**
	 * Never assigned in this class, so it keeps the int default 0 that is passed as the mode to
	 * getSharedPreferences.
	 */
	public static int PRIVATE_MODE;

	public static final String PREF_NAME = "goMenuWSClient";


	/**
	 * Keys for the goMenuWSClient preferences; MD_DEVICE_KEY, MD_TABLE_NUM, MD_TABLE_KEY and
	 * MD_APPETISER_MATCH also serve as SOAP property names.
	 */
	public static final String MD_DEVICE_KEY = "deviceKey";
	public static final String MD_TABLE_KEY = "tableKey";
	public static final String MD_NUM_OF_PEOPLE = "numOfPeople";
	public static final String MD_TABLE_OPEN_TIME = "tableOpenTime";
	public static final String MD_TABLE_NUM = "tableNum";
	public static final String MD_MEMBER = "member";
	public static final String MD_MEMBER_DISC = "memberDisc";
	public static final String MD_MEMBER_NAME = "memberName";
	public static final String MD_MEMBER_WELCOME_MSG = "memberMsg";
	public static final String MD_MEMBER_TYPE = "memberType";


	/**
	 * Order token reused by every order-sending call until it is removed from preferences, so a
	 * resend carries the same token.
	 */
	public static final String MD_ORDER_TOKEN = "orderToken";
	public static final String MD_IS_OPEN = "isOpen";
	public static final String MD_TABLE_LINKED_TIME = "tableLinkedTime";
	public static final String MD_SERVER_TIME_INTERVAL = "serverTimeInterval";
	public static final String MD_TENDER = "tender";

	public static final String MD_IS_BUFFET = "isBuffet";
	public static final String MD_LAST_ORDER = "lastOrder";
	public static final String MD_LAST_ORDER_WARNING = "lastOrderWarning";
	public static final String MD_LEAVE_TIME = "leaveTime";

	/**
	 * Operation codes passed to ConnectionTask; they pick the request built in onPreExecute and
	 * the result handling in doInBackground.
	 */
	public static final int MD_REGISTER = 1;
	public static final int MD_LINK_TABLE = 2;
	public static final int MD_REMOVE_LINK_TABLE = 3;
	public static final int MD_LOAD_TABLE_ORDER = 4;
	public static final int MD_SAVE_TABLE_ORDER = 5;
	public static final int MD_STAFF_MESSAGE = 6;
	public static final int MD_CALL_SERVICE = 7;
	public static final int MD_LOAD_PREORDER = 8;
	public static final int MD_PAYMENT_OCTOPUS = 9;
	public static final int MD_SET_PRE_ORDER = 10;
	public static final int MD_LOAD_PREORDER_NO = 11;
	public static final int MD_PAIR_SERVING_CARD = 12;

	/**
	 * Preference keys whose stored values are copied into MDCallService and MDSaveTableOrder
	 * requests.
	 */
	public static final String MD_CS_ACTION = "csAction";
	public static final String MD_APPETISER_MATCH = "appetiserMatch";

	public String msg = "";
	public String errorCode = "";

	TextView lblResult;

	/**
	 * Holds the transport created by the latest connectWebService call, so onCancelled resets
	 * whichever call ran last, not necessarily this task's.
	 */
	private static HttpTransportSE androidHttpTransport;
	/**
	 * Replaced by every ConnectionTask constructor and by init, so all running tasks share the
	 * most recent context.
	 */
	static Context mContext;
	static String uid;


	/**
	 * Counts debug delays in connectWebService; onPostExecute puts it back to 0 once it reaches 1.
	 */
	static int retry;
	/**
	 * When true, connectWebService sleeps 8 seconds after a call while retry is below 1, which
	 * simulates a slow server once.
	 */
	public static boolean debugTimeout;

	/**
	 * Needs mContext to be set first, by a constructor or init, or this throws a
	 * NullPointerException.
	 */
	public static String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}


	/**
	 * Lifecycle: construct, optionally call setResponseListener and set staffMsg, then execute.
	 * The request must be complete by the end of onPreExecute because doInBackground only sends
	 * it.
	 */
	public static class ConnectionTask extends
			AsyncTask<Void, String, String> {

		/**
		 * One of the MD_ operation codes; a code with no case in onPreExecute leaves request null.
		 */
		int method;

		boolean useSecondWS;
		public AlertDialog dialog;
		SoapObject request;
		String msg, errorCode, method_name, ticketId, preorderID, cardId;

		/**
		 * note carries the failure text given to responseFailed. staffMsg must be set before
		 * execute, because onPreExecute copies it into the MDStaffMessage request.
		 */
		public String note, staffMsg;

		ResponseListener responseListener;

		/**
		 * Read from default preferences in onPreExecute; in demo mode, canned responses replace
		 * network calls and failures are reported as success.
		 */
		boolean demo;

		/**
		 * Address probed before each real call to tell whether Wi-Fi is responsive.
		 */
		String downloadUrl;

		// the endpoint chosen in onPreExecute, kept for this task's own call
		String url;

		public ConnectionTask(Context mContext, int method) {
			PointsoftWSClient.mContext = mContext;
			this.method = method;
			this.useSecondWS = false;
		}

		public ConnectionTask(Context mContext, int method, boolean useSecondWS) {
			PointsoftWSClient.mContext = mContext;
			this.method = method;
			this.useSecondWS = useSecondWS;

		}

		/**
		 * The settings_gomenu preference decides where the id goes. A value of "0" stores it as
		 * preorderID, which MDLoadPreOrder and MDLoadPreOrderNo send; any other number stores it
		 * as ticketId, which MDSetPreOrder sends. A non-numeric value makes parseInt throw here.
		 */
		public ConnectionTask(Context mContext, int method, boolean useSecondWS, String preorderID) {
			PointsoftWSClient.mContext = mContext;
			this.method = method;
			this.useSecondWS = useSecondWS;
			if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).
					getString(mContext.getString(R.string.settings_gomenu), "0")) == 0){
				this.preorderID = preorderID;
			} else {
				this.ticketId = preorderID;
			}
		}

		/**
		 * Sets both ids used by MD_PAIR_SERVING_CARD, which sends only cardID and orderID.
		 */
		public ConnectionTask(Context mContext, int method, boolean useSecondWS, String ticketId, String cardId) {
			PointsoftWSClient.mContext = mContext;
			this.method = method;
			this.useSecondWS = useSecondWS;
			this.ticketId = ticketId;
			this.cardId = cardId;
		}


		/**
		 * Resets the shared transport to stop a call in progress. In demo mode, cancellation is
		 * reported to the listener as success instead of onCancelled.
		 */
		protected void onCancelled() {
			if (androidHttpTransport != null) {
				androidHttpTransport.reset();
				Log.d(TAG, "connect webservice reset");
			}
			if (responseListener != null) {
				if (demo) {
					responseListener.responseSuccessfully();
				} else {
					responseListener.onCancelled();
				}
			}

			super.onCancelled();
		}

		/**
		 * Set this before the task finishes; with no listener, the outcome is only shown as a
		 * toast.
		 */
		public void setResponseListener(ResponseListener responseListener) {
			this.responseListener = responseListener;
		}

		@SuppressLint("ShowToast")
		@Override
		protected void onPreExecute() {
			// Preferences and device id are reloaded on every run, so a task sees settings as they
			// are when it starts, not when it was built.
			pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
			editor = pref.edit();
			uid = getDeviceId();
			SharedPreferences sp = mContext.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(mContext);
			downloadUrl = sp.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
			// Picks the primary or secondary endpoint. The task keeps its URL, and its request its
			// namespace, so a later task's choice does not redirect this task's call.
			if(!useSecondWS) {
				NAMESPACE = sp.getString(GoMenuConfig.PREF_WEB_SERVICE_NAMESPACE,
						GoMenuConfig.DEF_WEB_SERVICE_NAMESPACE);
				URL = sp.getString(GoMenuConfig.PREF_WEB_SERVICE_URL,
						GoMenuConfig.DEF_WEB_SERVICE_URL);
			} else {
				NAMESPACE = sp.getString(GoMenuConfig.PREF_WEB_SERVICE_NAMESPACE2,
						GoMenuConfig.DEF_WEB_SERVICE_NAMESPACE2);
				URL = sp.getString(GoMenuConfig.PREF_WEB_SERVICE_URL2,
						GoMenuConfig.DEF_WEB_SERVICE_URL2);
			}
			url = URL;
			Log.d(TAG, NAMESPACE);
			Log.d(TAG, URL);

			// In demo mode with no network, the task cancels itself here, and onCancelled then
			// reports success.
			demo = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
					mContext.getString(R.string.pref_demo), false);

			if (demo) {
				if (!Utils.isNetworkAvailable(mContext)) {
					super.cancel(true);
				}
			}

			// Cleared so a reused field value cannot leak into this run's result.
			msg = "";
			errorCode = "";

			// Any exception from creating or showing the dialog is swallowed, so the request is
			// still built and sent.
			if (Utils.isNetworkAvailable(mContext)) {
				try {
					dialog = new ProgressDialog(mContext);
					dialog.setMessage("Connecting...");
					// For payment the progress dialog is replaced by a prompt showing the cart
					// total in major units, e.g. a total of 12345 is formatted from 123.45.
					if (method == MD_PAYMENT_OCTOPUS) {
						final AlertBuilder builder = new AlertBuilder(mContext);
						builder.setMessage(String.format(mContext.getResources().getString(R.string.swipe_octopus),
								Utils.getCurrencyFormat().format(ShoppingCartHelper
										.getCartTotal() / 100.0)));
						// matches needs the whole stored table number to equal Takeaway; the
						// default "*" selects the dine-in title.
						if (pref.getString(PointsoftWSClient.MD_TABLE_NUM, "*")
								.matches("Takeaway")) {
							builder.setTitle(R.string.button_takeaway);
						} else {
							builder.setTitle(R.string.button_dine_in);
						}
						dialog = builder.create();
					}
					dialog.show();
					dialog.setCancelable(false);
				} catch (Exception e) {
				}
			} else {
				// Without a network the task cancels itself; the switch below still runs, but the
				// listener gets onCancelled rather than responseFailed.
				note = mContext.getString(R.string.message_connection_unavailable);
				cancel(true);
			}

			switch (method) {
			case MD_REGISTER:
				method_name = "MDRegister";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty("remark", 123);
				break;

			case MD_LINK_TABLE:
				method_name = "MDLinkTable";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				// Defaults to 1 person when no count is stored.
				request.addProperty("peopleNum", pref.getInt(MD_NUM_OF_PEOPLE, 1));
				int canOpenTable = sp.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE,
						GoMenuConfig.DEF_CAN_OPEN_TABLE);
				boolean isReload = sp.getBoolean(GoMenuConfig.PREF_IS_RELOAD, GoMenuConfig.DEF_IS_RELOAD);
				// a reload does not open a new table
				if (canOpenTable == 2) {
					if(isReload) {
						canOpenTable = 0;
					}
				}
				request.addProperty("canOpenTable", canOpenTable);
				break;

			case MD_REMOVE_LINK_TABLE:
				method_name = "MDRemoveLinkTable";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				break;

			case MD_LOAD_TABLE_ORDER:
				method_name = "MDLoadTableOrder";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty(MD_TABLE_KEY, pref.getString(MD_TABLE_KEY, ""));
				break;

			case MD_SAVE_TABLE_ORDER:
				method_name = "MDSaveTableOrder";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty(MD_TABLE_KEY, pref.getString(MD_TABLE_KEY, ""));
				request.addProperty("peopleNum", pref.getInt(MD_NUM_OF_PEOPLE, 1));
				request.addProperty("outOfStockMsg", mContext.getString(R.string.out_of_stock_msg));

				// Reuses the stored token if there is one, or else builds one from the IP and
				// time; committing it right away keeps later sends of the same order on the same
				// token.
				String taskId = getTaskId();
				String orderToken = pref.getString(MD_ORDER_TOKEN, taskId);
				editor.putString(MD_ORDER_TOKEN, orderToken).commit();
				Log.d(TAG, "token : " + orderToken);

				request.addProperty("token", orderToken);

				// If building the order data fails, the error is logged and an empty itemData is
				// sent.
				String s = "";
				try {
					s = ShoppingCartHelper.getOrderData(pref, mContext);
					Log.d(TAG, s);
				} catch (Exception e) {
					Log.e(PointsoftWSClient.TAG, "getOrderData error", e);
				}

				request.addProperty("itemData", s);

				// Defaults to 0 when nothing is stored.
				request.addProperty(MD_APPETISER_MATCH, pref.getInt(MD_APPETISER_MATCH, 0));

				break;

			case MD_STAFF_MESSAGE:
				method_name = "MDStaffMessage";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				// Unlike most requests, this sends the device key stored by MDRegister rather than
				// the Android id.
				request.addProperty(MD_DEVICE_KEY, pref.getString(MD_DEVICE_KEY, ""));
				request.addProperty("sourceType", 0);
				request.addProperty("message", staffMsg);
				request.addProperty("priority", 9);
				break;

			case MD_CALL_SERVICE:
				method_name = "MDCallService";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, pref.getString(MD_DEVICE_KEY, ""));
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty("action", pref.getString(MD_CS_ACTION, ""));
				break;

			case MD_LOAD_PREORDER:
				method_name = "MDLoadPreOrder";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty(MD_TABLE_KEY, pref.getString(MD_TABLE_KEY, ""));
				request.addProperty("preorderID", preorderID);
				break;

			case MD_PAYMENT_OCTOPUS:
				method_name = "MDPaymentOctopus";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty("outOfStockMsg", mContext.getString(R.string.out_of_stock_msg));

				// Same token rule as MDSaveTableOrder, so payment and order sends share one token.
				taskId = getTaskId();
				orderToken = pref.getString(MD_ORDER_TOKEN, taskId);
				editor.putString(MD_ORDER_TOKEN, orderToken).commit();
				Log.d(TAG, "token : " + orderToken);

				request.addProperty("token", orderToken);

				s = "";
				try {
					s = ShoppingCartHelper.getOrderData(pref, mContext);
					Log.d(TAG, s);
				} catch (Exception e) {
					Log.e(PointsoftWSClient.TAG, "getOrderData error", e);
				}

				request.addProperty("itemData", s);
				// Sent in the same units that the payment prompt divides by 100.
				request.addProperty("totalPrice", ShoppingCartHelper.getCartTotal());

				break;

			case MD_SET_PRE_ORDER:
				method_name = "MDSetPreOrder";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				// The printer name comes from the app's default preferences, not from
				// goMenuConfig.
				request.addProperty("printer", sp2.getString(mContext.getString(R.string.pref_printerName), ""));
				request.addProperty("outOfStockMsg", mContext.getString(R.string.out_of_stock_msg));
				request.addProperty("ticketId", ticketId);

				taskId = getTaskId();
				orderToken = pref.getString(MD_ORDER_TOKEN, taskId);
				editor.putString(MD_ORDER_TOKEN, orderToken).commit();
				Log.d(TAG, "token : " + orderToken);

				request.addProperty("token", orderToken);

				s = "";
				try {
					s = ShoppingCartHelper.getOrderData(pref, mContext);
					Log.d(TAG, s);
				} catch (Exception e) {
					Log.e(PointsoftWSClient.TAG, "getOrderData error", e);
				}

				request.addProperty("itemData", s);
				break;

			case MD_LOAD_PREORDER_NO:
				method_name = "MDLoadPreOrderNo";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("deviceID", uid);
				request.addProperty(MD_DEVICE_KEY, uid);
				request.addProperty(MD_TABLE_NUM, pref.getString(MD_TABLE_NUM, ""));
				request.addProperty(MD_TABLE_KEY, pref.getString(MD_TABLE_KEY, ""));
				request.addProperty("preorderID", preorderID);
				break;

			// Carries neither device id nor table data, only the two ids set by the five-argument
			// constructor.
			case MD_PAIR_SERVING_CARD:
				method_name = "MDPairServingCard";
				request = new SoapObject(NAMESPACE, method_name);
				request.addProperty("cardID", cardId);
				request.addProperty("orderID", ticketId);
				break;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String result="";

			// Real mode first probes downloadUrl; if it cannot be reached, Wi-Fi is toggled before
			// the call, which may still fail and come back as an ERROR result.
			if (!demo) {
				if(!Utils.checkConnection(downloadUrl)) {
					Log.d(TAG, "wifi sleep!");
					NetworkHelper.toggleWifiEnabled(mContext);
				}
				result = connectWebService(request, method_name, url);

			}else{
				// Canned replies for demo mode; operations with no canned reply get an empty
				// string.
				String demoText = "";

				switch (method) {
				case MD_REGISTER:
					demoText = "";
					break;
				case MD_LINK_TABLE:
					demoText = "<result>OK</result>";
					break;
				case MD_REMOVE_LINK_TABLE:
					demoText = "<result>OK</result>";
					break;
				case MD_LOAD_TABLE_ORDER:
					demoText = "<root><result>OK</result><taskID>130402191001351</taskID><order><version>1.0</version><header><tableNum>B10</tableNum></header><item><code>PD92</code><type>I</type><desc1>Seaweed Soup</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>1000</unitPrice><time>17:15</time></item><item><code>PD92</code><type>I</type><desc1>Seaweed Soup</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>1000</unitPrice><time>17:15</time></item><item><code>PD92</code><type>I</type><desc1>Seaweed Soup</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>1000</unitPrice><time>17:15</time></item><item><code>PD92</code><type>I</type><desc1>Seaweed Soup</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>1000</unitPrice><time>17:15</time></item><item><code>PD92</code><type>I</type><desc1>Seaweed Soup</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>1000</unitPrice><time>17:15</time></item><item><code>PD92</code><type>I</type><desc1>Danish Crown Pork Collar-Butt</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>2</qty><unitPrice>2200</unitPrice><time>17:23</time></item><item><code></code><type>S</type><desc1>System Testing</desc1><desc2>系統測試</desc2><qty>0</qty><unitPrice>0</unitPrice><time>17:23</time></item><item><code>PD91</code><type>I</type><desc1>Korean Ramen</desc1><desc2>紅酒香草雞湯紅酒香草雞湯紅酒香草雞湯</desc2><qty>1</qty><unitPrice>2000</unitPrice><time>18:41</time></item><itemCount>4</itemCount></order></root>";
					break;

				case MD_SAVE_TABLE_ORDER:
					demoText = "<root><result>OK</result></root>";
					break;

				case MD_CALL_SERVICE:
					demoText = "<result>OK</result>";
					break;

				default:
					demoText = "";
					break;
				}
				
				result = demoText;

			}

			// connectWebService always returns a wrapped string, so this is null only if demoText
			// were null.
			if (result != null) {
				try {
					// The parser fills result, errorCode, note and the per-operation fields read
					// below.
					PointsoftWSResultXmlParser parser = new PointsoftWSResultXmlParser();
					Xml.parse(result, parser);

					// rebuild the order list in place
					List<Item> orderList = ShoppingCartHelper.getOrderList();
					List<Item> tmp = new ArrayList<>();
					for (int i = 0; i < orderList.size(); i++) {
						tmp.add(orderList.get(i));
					}

					orderList.clear();

					for (int i = 0; i < tmp.size(); i++) {
						orderList.add(tmp.get(i));
					}

					msg = parser.result;
					Log.d(TAG, msg);

					// Only an OK result writes to preferences; each case commits its own edits.
					if (parser.result.equals("OK")) {
						switch (method) {
						case MD_REGISTER:
							editor.putString(MD_DEVICE_KEY, parser.deviceKey);
							editor.commit();
							Log.d(TAG, "deviceKey :" + parser.deviceKey);
							break;
						case MD_LINK_TABLE:
							Calendar c = Calendar.getInstance();
							// Stores how far the server clock is ahead of the device, e.g. server
							// 1000500 and local 1000000 give 500 ms. A missing or non-numeric
							// timestamp throws and ends in the ERROR catch below.
							long timeInterval = Long.valueOf(parser.timestamp) - c.getTimeInMillis();
							editor.putLong(MD_TABLE_LINKED_TIME, Long.valueOf(parser.timestamp));
							editor.putLong(MD_SERVER_TIME_INTERVAL, timeInterval);
							editor.putString(MD_TABLE_OPEN_TIME, parser.openTime);
							editor.putBoolean(MD_IS_BUFFET, parser.isBuffet);
							editor.putString(MD_LAST_ORDER, parser.lastOrder);
							editor.putString(MD_LAST_ORDER_WARNING, parser.lastOrderWarning);
							editor.putString(MD_LEAVE_TIME, parser.leaveTime);
							SharedPreferences s = mContext.getSharedPreferences("goMenuConfig",
									GoMenuConfig.PRIVATE_MODE);
							// Mode 1 records whether the server reports the table as open; mode 2
							// takes the table number from the server's order header.
							if (s.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE)
									== 1) {
								editor.putBoolean(MD_IS_OPEN, parser.isOpen);
							}
							if (s.getInt(GoMenuConfig.PREF_CAN_OPEN_TABLE, GoMenuConfig.DEF_CAN_OPEN_TABLE)
									== 2) {
								editor.putString(MD_TABLE_NUM, parser.orderHeader.tableNum);
							}
							editor.commit();
							break;
						case MD_REMOVE_LINK_TABLE:
							// Unlinking removes every stored table field listed here, and the
							// local database table number is updated unless autoLogin is "-2".
							editor.remove(MD_TABLE_NUM);
							if(!BuildConfig.autoLogin.matches("-2"))
								WebGoDatabase.setTableNum(mContext);
							editor.remove(MD_TABLE_KEY);
							editor.remove(MD_TABLE_LINKED_TIME);
							editor.remove(MD_IS_BUFFET);
							editor.remove(MD_LAST_ORDER);
							editor.remove(MD_LAST_ORDER_WARNING);
							editor.remove(MD_LEAVE_TIME);
							editor.commit();
							break;
						case MD_LOAD_TABLE_ORDER:
							c = Calendar.getInstance();
							timeInterval = Long.valueOf(parser.timestamp) - c.getTimeInMillis();
							editor.putLong(MD_TABLE_LINKED_TIME, Long.valueOf(parser.timestamp));
							editor.putLong(MD_SERVER_TIME_INTERVAL, timeInterval);
							editor.putString(MD_MEMBER, parser.orderHeader.member);
							editor.putInt(MD_MEMBER_DISC, parser.orderHeader.memberDisc);
							// Member name, message and type are overwritten only when a name is
							// returned, so earlier values survive replies that have none.
							if (parser.orderHeader.memberName != null) {
								editor.putString(MD_MEMBER_NAME, parser.orderHeader.memberName);
								editor.putString(MD_MEMBER_WELCOME_MSG, parser.orderHeader.memberMsg);
								editor.putString(MD_MEMBER_TYPE, parser.orderHeader.memberType);
							}
							editor.commit();
							break;
						// A saved order or completed payment removes the stored tender entry.
						case MD_SAVE_TABLE_ORDER:
							editor.remove(MD_TENDER);
							editor.commit();
							break;
						
						case MD_STAFF_MESSAGE:
							
							break;
							
						case MD_CALL_SERVICE:
							msg = mContext.getString(R.string.call_service_success);
							break;
							
						case MD_PAYMENT_OCTOPUS:
							// The payment reply fields are stored under plain string keys for
							// later display.
							editor.putString("cardBalance", parser.cardBalance);
							editor.putString("payAmount", parser.payAmount);
							editor.putString("receiptNo", parser.receiptNo);
							editor.putString("invoice", parser.invoice);
							editor.remove(MD_TENDER);
							editor.commit();
							break;

						default:
							break;
						}

					} else if (parser.result.equals("ERROR")) {
						errorCode = parser.errorCode;
						note = parser.note;

						String errText = note + " (" + errorCode + ")";
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg = "ERROR";
					note = e.toString();
					note += "\n"+result;
				}
			}


			// Returns the parsed result text, such as OK or ERROR, the call-service success
			// string, or ERROR after a failure.
			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			// Ends the one-time debug delay so a later call can be delayed again.
			if(retry>= 1){
				retry = 0;
			}
			// The result text is always shown as a toast, whether or not a listener is set.
			Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();

			if (responseListener != null) {
				// Only the exact text OK counts as success, except that demo mode reports every
				// result as success.
				if (result.equals("OK")) {
					responseListener.responseSuccessfully();
				} else {
					if (demo) {
						responseListener.responseSuccessfully();
					} else {
						responseListener.responseFailed(note);
					}
				}
			}

			// Dismisses only when the Activity is not finishing; any error is ignored and the
			// field is cleared either way.
			try {
				if (mContext instanceof Activity) {
					if (dialog.isShowing()
							) { 
						if(!((Activity) mContext).isFinishing()){
							dialog.dismiss();
						};
					}
				} else {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} catch (Exception e) {
			} finally {
				dialog = null;
			}

		}
	}

	/**
	 * Sets the shared context, preferences and device id so static helpers work before any task
	 * runs.
	 */
	public PointsoftWSClient(Context context) {
		init(context);
	}

	/**
	 * Sends a SOAP 1.1 request with a 30-second timeout and always returns one string wrapped in
	 * root tags. The reply text, a fault message or an exception note is put in as result and note
	 * elements, so the caller always gets one XML shape to parse.
	 */
	private static String connectWebService(SoapObject request,
			String method_name, String url) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true; // .NET web service
		envelope.setOutputSoapObject(request);

		androidHttpTransport = new HttpTransportSE(url,30000);
		// With debug on, the transport keeps the request and response dumps that are logged below.
		androidHttpTransport.debug = true;// debug mode:keeping header/request/response for debug

		Log.d(TAG,"request data \n"+ request.toString());

		String resultString = "<root>";
		try{
			// Turns off HTTP keep-alive for the whole process, so each call opens a new
			// connection.
			System.setProperty("http.keepAlive", "false");
			Log.d(TAG, "connection to " + url);

			// close the connection after each call
			List<HeaderProperty> headerList = new ArrayList<>();
			headerList.add(new HeaderProperty("Connection", "close"));

			// http call
			androidHttpTransport.call(request.getNamespace()+method_name, envelope, headerList);

			Log.d(TAG, "HTTP REQUEST:\n" + androidHttpTransport.requestDump);
			Log.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);

			if (debugTimeout) {
				if (retry<1){
					try {
						Thread.sleep(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					retry++;
				}
			}

			// Get the Response

			if (envelope.getResponse() instanceof  SoapPrimitive) {// plain string result
				Log.d(TAG, "soapPrimitive");
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				Log.d(TAG, "result\n"+response.toString());

				// Closes tags the service leaves open, e.g. <result>OK<result> becomes
				// <result>OK</result>; suspendItems is repaired the same way.
				resultString += response.toString().replaceFirst("<result>(OK|ERROR)<result>", "<result>$1</result>")
						.replaceFirst("<suspendItems>([\\w</>,]+|)<suspendItems>", "<suspendItems>$1</suspendItems>");

				// escape special chars
				resultString = resultString
						.replaceAll("&", "&amp;")
						.replaceAll("\"", "&quot;")
						.replaceAll("'", "&apos;")
						.replaceAll("[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00 -\udbff\udfff]","");

			} else if ( envelope.getResponse() instanceof SoapFault) {
				Log.d(TAG, "soapFault");
				SoapFault response = (SoapFault)envelope.getResponse();
				// A SOAP fault becomes an ERROR result whose note is the fault message.
				resultString += "<result>ERROR</result><note>"+response.getMessage().toString()+"</note>";
			} else if (envelope.getResponse() == null) {
				Log.d(TAG, "null");
				resultString = resultString
						+ "<result>ERROR</result><note></note>";
			} else {
				// Takes the text between the marker tags in the object's string form; the 5 skips
				// the opening marker. If a marker is missing, substring throws and the catch below
				// reports ERROR.
				SoapObject result = (SoapObject) envelope.bodyIn;// complex object result
				Log.d("WS",String.valueOf(result));
				Log.d("f",String.valueOf(result).substring(String.valueOf(result).indexOf("<***>")+5,String.valueOf(result).indexOf("</***>")));
				resultString = resultString + (String.valueOf(result).substring(String.valueOf(result).indexOf("<***>")+5
                        ,String.valueOf(result).indexOf("</***>")));

				// escape special chars
				resultString = resultString
						.replaceAll("&", "&amp;")
						.replaceAll("\"", "&quot;")
						.replaceAll("'", "&apos;")
						.replaceAll("[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00 -\udbff\udfff]","");
			}
		} catch (Exception e) {
			Log.d("Error", request.getNamespace()+method_name);
			Log.d("Error", envelope.toString());
			String note = e.toString();
			Log.e(TAG, "connectWebService error", e);
			// Socket errors and timeouts become a fixed connection message, and a
			// NullPointerException becomes a no-response message; any other exception keeps its
			// own text.
			if (e instanceof SocketTimeoutException || e instanceof SocketException) {
				note = "Cannot connect to Server";
			}
			if (e instanceof NullPointerException) {
				note = "Server no response!";
			}
			resultString +=  "<result>ERROR</result><note>"
					+ (note) + "</note>";
		}

		// Appended on both paths, so the root element is always closed.
		resultString += "</root>";
		Log.d(TAG, resultString);

		return resultString;

	}
	
	private static String getTaskId() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmssSSS", mContext.getResources().getConfiguration().locale);
		String ip = NetworkHelper.getLocalIpAddress();
		if (ip != null) {
			ip = ip.substring(ip.lastIndexOf(".") + 1);
		} else {
			ip = "";
		}
		return ip + "_" + simpleDateFormat.format(Calendar.getInstance().getTime());
	}

	/**
	 * Replaces the shared context, preferences, editor and device id used by every task.
	 */
	private void init(Context context) {
		mContext = context;
		pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();

		uid = getDeviceId();
	}

}
