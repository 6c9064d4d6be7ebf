/*
 * Lets the user scan a QR code and, when its text has the "fenletor_" prefix, asks the web service
 * to load the pre-order named by the rest of the text. handleResult builds a connection task and a
 * timeout receiver and keeps both in fields. It then starts a worker thread that may switch Wi-Fi
 * on, starts the task and the timeout, and runs a message loop. The task's listener handles
 * success, failure and cancel. Each of these quits that loop through quitLooper and pops back to
 * the "menuListBackStack" entry. The timeout listener cancels a task that is still running and
 * shows an error.
 */
package com.fenletor.gomenu.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.ExecuteTimeoutReceiver;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.ResponseListener;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ScannerFragment;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR code to load a pre-order into the cart. Only text starting with "fenletor_" is accepted.
 * Anything else returns to the menu with a validation error.
 */
public class PreOrderFragment extends Fragment implements ZXingScannerView.ResultHandler {
	public static final String TAG = PreOrderFragment.class.getSimpleName();
	/**
	 * Holds the request of the latest scan from handleResult until clearConntask sets it to null.
	 */
	PointsoftWSClient.ConnectionTask mConnTask;
	private ScannerFragment scanFrag = null;
	/**
	 * Holds the timeout receiver of the latest scan, with the same lifetime as mConnTask.
	 */
	ExecuteTimeoutReceiver mExecuteTimeoutReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
		GoMenuUIManager.hideMenuInFragment(getActivity());
		ViewGroup fragView = (ViewGroup) inflater.inflate(R.layout.fragment_scanner, null);
		// The scanner is a child fragment declared in the layout, and registering this fragment
		// routes each decoded code to handleResult.
		scanFrag = (ScannerFragment)getChildFragmentManager().findFragmentById(R.id.scanFrag);
		scanFrag.setScanResultHandler(this);
		fragView.findViewById(R.id.activity_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping inclusively removes the "menuListBackStack" entry and everything above
				// it, this scanner included.
				getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		return fragView;
	}
	
	public void handleResult(Result rawResult) {
		// A new receiver is made for each scan, and the listeners below capture this final local
		// rather than the field.
		final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(getActivity());
		mExecuteTimeoutReceiver = executeTimeoutReceiver;
		String strQr = rawResult.getText();
		
		// startsWith is case sensitive, so "FENLETOR_x" is rejected.
		if(strQr.startsWith("fenletor_")) {
			// The "fenletor_" prefix is cut off, so "fenletor_ABC" yields the token "ABC".
			String orderToken = strQr.substring("fenletor_".length());
			final PointsoftWSClient.ConnectionTask connTask = new PointsoftWSClient.ConnectionTask(getActivity(), 
					PointsoftWSClient.MD_LOAD_PREORDER, true,
					orderToken);
			mConnTask = connTask;
			// The scan thread's looper, ended once the task has answered (see quitLooper).
			final Looper[] scanLooper = new Looper[1];
			connTask.setResponseListener(new ResponseListener(){

				@Override
				public void responseSuccessfully() {
					// The timeout is stopped first so that it cannot cancel or report on a request
					// that has already answered.
					executeTimeoutReceiver.stop();
					ShoppingCartHelper.updateItemStock();
					
					// Clears the isChecked flag on every modifier the cart helper holds.
					for(int i = 0; i < ShoppingCartHelper.getModifier().size(); i++) {
						ShoppingCartHelper.getModifier().get(i).isChecked = false;
					}
					
					final SharedPreferences pref =getActivity().getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
					// The stored value is read as "HH:mm:ss". The default "00:00:00" gives
					// midnight of the current day.
					String tableOpenTime = pref.getString("tableOpenTime", "00:00:00");
					String[] timeArray = tableOpenTime.split(":");
					Calendar c = Calendar.getInstance();
					// For "18:30:05", today's date gets hour 18, minute 30 and second 5, and the
					// milliseconds stay as they are now. A value with fewer than three parts, or
					// with a part that is not a number, throws here.
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
					c.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
					c.set(Calendar.SECOND, Integer.parseInt(timeArray[2]));
					
					// An empty result means every cart item is available at the table's open time.
					// Otherwise its text fills the "unavailable" message.
					StringBuilder strOutOfStockItems = ShoppingCartHelper.checkCartItemAvailable(c.getTimeInMillis());
					if(strOutOfStockItems.length() == 0) {
						GoMenuUIManager.openDialog(getActivity(), R.string.dialog_title, getActivity().getString(R.string.shopping_cart_load_preorder));
					}else{
						GoMenuUIManager.openDialog(getActivity(),R.string.dialog_title,String.format(getActivity().getString(R.string.shopping_cart_load_preorder_unavailable),strOutOfStockItems.toString()));
					}
					
					// back to menu
					getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
					// Clears the fields, ends the scan thread's loop, and then removes the stored
					// orderToken. commit writes it synchronously.
					clearConntask();
					quitLooper(scanLooper[0]);
					pref.edit().remove("orderToken").commit();
				}

				@Override
				public void responseFailed(final String errorMsg) {
					executeTimeoutReceiver.stop();
					quitLooper(scanLooper[0]);
					// Kept for the dialog's button, which is tapped after the pop below detaches
					// this fragment.
					final FragmentManager fragmentManager = getFragmentManager();
					
					// itemList is the helper's cart list, checked again after updateItemStock has
					// refreshed the out-of-stock flags.
					final List<Item> itemList = ShoppingCartHelper.getCartList();
					ShoppingCartHelper.updateItemStock();
					
					StringBuilder outOfStockItemStr = new StringBuilder();
					List<Item> outOfStockItemList = new ArrayList<Item>();
					for(int i = 0; i < itemList.size(); i++) {
						Item item = itemList.get(i);
						if(item.getOutOfStock()) {
							outOfStockItemList.add(item);
							// Each name is preceded by a newline, so items A and B give "\nA\nB".
							outOfStockItemStr.append("\n");
							outOfStockItemStr.append(item.getDesc());
						}
					}
					// Out-of-stock items take precedence over the error code. The dialog cannot be
					// cancelled, so its button is the only way out. The button removes those items
					// and pops with the FragmentManager saved earlier.
					if(outOfStockItemList.size() > 0 ) {
						new AlertBuilder(getActivity()).setCancelable(false).setMessage(String.format(getActivity().getString(R.string.shopping_cart_submit_with_out_of_stock), outOfStockItemStr.toString())).setNegativeButton(R.string.shopping_cart_remove_out_of_stock_then_back_to_menu, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								for(int i = 0; i < itemList.size(); i++) {
									Item item = itemList.get(i);
									if(item.getOutOfStock()) {
										ShoppingCartHelper.removeItem(item);
									}
								}
								fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					        }
				        }).create().show();
					} else if(errorMsg.matches("996")){
						GoMenuUIManager.openErrorDialog(getActivity(), getString(R.string.preorder_error_in_use));
					} else {
						// The message pattern comes from the ResourcesHelper string map, with
						// errorMsg filled in.
						GoMenuUIManager.openErrorDialog(getActivity(), 
								String.format(ResourcesHelper.getStrings().get("submit_order_error_message").toString(), errorMsg));
					}

					clearConntask();
					// The pop runs whichever dialog was opened.
					getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				@Override
				public void onCancelled() {
					// The cancel path quits the loop and pops but does not call clearConntask.
					quitLooper(scanLooper[0]);
					getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}});
			
			// Runs on its own thread because it may wait for Wi-Fi to come on. Looper.prepare()
			// gives the thread a message queue. Looper.loop() then keeps the thread processing
			// messages after the task starts, until the task's answer quits it.
			new Thread(new Runnable(){

				@Override
				public void run() {
					Looper.prepare(); 
					// The looper is stored before connTask.execute, so the listener callbacks that
					// follow find it set.
					scanLooper[0] = Looper.myLooper();
					boolean isWifi = false;
					// getActiveNetworkInfo gives null when no network is active, which leaves
					// isWifi false.
					NetworkInfo ni = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (ni != null)  
			        {  
			            try{
			        	if(ni.getType() == ConnectivityManager.TYPE_WIFI) 
			                isWifi = true;
			        	}catch (Exception e) {
			        		Log.e(TAG, "check wifi", e);
			        		// If the type check throws, the network is treated as Wi-Fi and Wi-Fi
			        		// is left as it is.
			        		isWifi = true;
						}
			        }  
					// If there is no active network or it is not Wi-Fi, Wi-Fi is enabled. If the
					// system accepts that, the loop then checks every 100 ms until isWifiEnabled()
					// is true.
					WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if(!isWifi) {
						Log.d(TAG, "turn on wifi");
						boolean enabling = wifiManager.setWifiEnabled(true);
						while(enabling && !wifiManager.isWifiEnabled()) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// An interrupt is only printed, and the wait goes on.
								e.printStackTrace();
							}
						}
					}
					
					// The timeout is armed only after the task has been started from this thread.
					connTask.execute();
					executeTimeoutReceiver.setTimeout();
					
					// Blocks until quitSafely is called on this looper, and then run returns and
					// the thread ends.
					Looper.loop();
				}}).start();
			
			executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
				@Override
				public void onTimeout() {
					try {
						// Only a task that is still running is cancelled, after its progress
						// dialog is dismissed, and only then is the timeout error shown. The
						// receiver is stopped in every case, and any exception is logged.
						if(connTask.getStatus() == AsyncTask.Status.RUNNING) {
							if (connTask.dialog != null && connTask.dialog.isShowing()) {
								connTask.dialog.dismiss();
							}
							connTask.cancel(true);
							GoMenuUIManager.openErrorDialog(getActivity(), R.string.timeout_error);
						}
						executeTimeoutReceiver.stop();
					}catch(Exception e) {
						Log.d(TAG, e.toString(), e);
					}
				}});
		} else {
			// Any other text pops back to the menu first and then shows the validation error.
			getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			GoMenuUIManager.openErrorDialog(getActivity(), getString(R.string.preorder_error_validation_error));
		}		
	}
	/**
	 * Ends a scan thread's message loop. It is posted to the main thread so that the task's own
	 * dialog dismissal, which onPostExecute posts to that loop after calling the listener, still
	 * runs first.
	 */
	private static void quitLooper(final Looper looper) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// quitSafely handles the messages that are already due and then stops the loop.
				looper.quitSafely();
			}
		});
	}

	/**
	 * Drops this fragment's references to the latest request and its timeout receiver.
	 */
	public void clearConntask(){
		mConnTask = null;
		mExecuteTimeoutReceiver = null;
	}
	
}
