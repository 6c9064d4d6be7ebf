/*
 * Shows a popup of service requests (soup, tea, staff call, checkout) anchored to a view. Picking
 * one opens a confirmation dialog, and confirming sends a message string through the
 * MQTTUIMessenger singleton and then shows an acknowledgement box. The two-argument constructor
 * builds, fills and shows its own PopupMenu straight away, so constructing the object is what
 * displays the menu. Both dialog methods cast mContext to Activity, and only that constructor
 * assigns it.
 */
package com.fenletor.gomenu.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.mqtt.MQTTUIMessenger;

@SuppressLint("InlinedApi")
public class CallServiceMenu extends PopupMenu{
	private static final String TAG = CallServiceMenu.class.getSimpleName();
	
	private Context mContext;
	
	public CallServiceMenu(Context context) {
		super(context,null);
	}

	public CallServiceMenu(final Context context, View anchor) {
		super(context,anchor);
		

		mContext = context;
		
		int menuRes = R.menu.call_of_service_menu;
		PopupMenu popup = new PopupMenu(context, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(menuRes, popup.getMenu());
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Exceptions thrown while opening a dialog are logged, and the click is reported
				// as unhandled by returning false.
				try {
					// Each item pairs a fixed message key, which is what gets sent over MQTT, with
					// a localized confirmation text shown to the user.
					switch(item.getItemId()){
					case R.id.menu_cs_soup_btn:
						openCallServiceDialog("加湯", context.getString(R.string.call_service_menu_soup));
						break;
					case R.id.menu_cs_tea_btn:
						openCallServiceDialog("tea", context.getString(R.string.call_service_confirm_tea));
						break;
					case R.id.menu_cs_service_btn:
						openCallServiceDialog("callService", context.getString(R.string.call_service_confirm_service));
						break;
					case R.id.menu_cs_checkout_btn:
						openCallServiceDialog("checkout", context.getString(R.string.call_service_confirm_checkout));
						break;
					default:
						return onMenuItemClick(item);
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					return false;
				}
				return true;
			}
		});
		
		popup.show();
		
	}
	
	public void openCallServiceDialog(final String diceMsg, String dialogMsg){
		GoMenuUIManager.openDialog((Activity)mContext, R.string.dialog_title,dialogMsg, true, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
						// This runs only from the dialog's click listener, so the message is
						// queued after the user confirms and never on menu selection alone.
						MQTTUIMessenger.getInstance().addDiceMessage(diceMsg);
						
						// The acknowledgement box has a null button listener, so pressing OK just
						// dismisses it.
						AlertDialog.Builder messageBox = new AlertDialog.Builder(mContext);
                        messageBox.setTitle(mContext.getResources().getString(R.string.call_service_message))
                	    		.setNeutralButton(mContext.getResources().getString(R.string.dialog_ok), null);
                        messageBox.create().show();
			}
		}, true);
	}
	
	public void openCallServiceDialog2(final String diceMsg, String dialogAction){
		// The action name is lowercased and inserted into the call_service_confirm template; for
		// example, "Water" appears as "water" in the prompt.
		String dialogMsg = String.format(mContext.getString(R.string.call_service_confirm),dialogAction.toLowerCase());
		GoMenuUIManager.openDialog((Activity)mContext, R.string.dialog_title,dialogMsg, true, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
						// Unlike openCallServiceDialog, the confirmed message goes through
						// addCustomDiceMessage.
						MQTTUIMessenger.getInstance().addCustomDiceMessage(diceMsg);
						
						AlertDialog.Builder messageBox = new AlertDialog.Builder(mContext);
                        messageBox.setTitle(mContext.getResources().getString(R.string.call_service_message))
                	    		.setNeutralButton(mContext.getResources().getString(R.string.dialog_ok), null);
                        messageBox.create().show();
			}
		}, true);
	}
}
