/*
 * Receives each MQTT message that the service's client delivers and parses its payload as a JSON
 * object keyed by an "action" string. It turns that into a UI message code plus a Bundle of
 * fields, which MQTTService.sendMessageToUI forwards to registered clients. The context given to
 * the constructor must be the MQTTService itself: it is cast to that type, and it is used both for
 * reconnecting and for the resource strings that name the Bundle keys. On connection loss it loops
 * on the service's connectToBroker until that succeeds, then resubscribes to the service's stored
 * topic array. The one value carried from message to message is the last reload counter, used to
 * drop repeated reloadMenu messages.
 */
package com.fenletor.mqtt;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTPushCallBack  implements MqttCallback {

	private static final String TAG = MQTTPushCallBack.class.getSimpleName();
	
	private MQTTService		mqttService;
	
	private ContextWrapper 	context;

	/**
	 * Last "time" value accepted for a goMenuBoard reloadMenu. It starts at 0, so a first message
	 * carrying time 0 is dropped as a repeat.
	 */
	int reloadRepeat = 0;
	
	public MQTTPushCallBack(ContextWrapper context) {

		super();
		Log.d(TAG,"start MQTTPushCallBack");
		this.context 	= context;
		
		// The cast throws ClassCastException if any other ContextWrapper is passed;
		// MQTTService.onCreate passes itself.
		mqttService = (MQTTService) context;
	}

	/**
	 * Runs on the client's callback thread and blocks it. Each failed connectToBroker waits 2 s
	 * before the next try, with no retry cap. An interruption or other exception ends recovery
	 * without resubscribing.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		Log.e(TAG,"connectionLost ", cause);
		
			try {
				while (!mqttService.connectToBroker())
					Thread.sleep(2000);
			} catch (Exception e) {
				Log.e(TAG,"connectionRecover error ", e);
				return;
			}
			
			try {
				// The array passed here is the service's accumulated topic record, and the
				// single-argument overload subscribes all of it at the default QoS.
				mqttService.subscribeToTopic(mqttService.topic);
			} catch (Exception e) {
				Log.e(TAG,"connectionRecover error 1 ",cause);
			}
	}

	
	/**
	 * A payload that is not JSON, a missing required key or a value of the wrong type throws
	 * before sendMessageToUI is reached, so the whole message is logged and dropped. Keys read
	 * with the opt methods fall back to defaults instead.
	 */
	@Override
	public void messageArrived(String topic, final MqttMessage message)
			 {
		try{
			Log.d(TAG,"start message arrived:");	
			Log.d(TAG,"message arrived topic : " + topic +  " message : " + message);
		    
			    // message.toString() gives the payload decoded as text; anything that is not a
			    // JSON object throws JSONException here.
			    JSONObject jObject = new JSONObject(message.toString());
	
	            String iAction 				= jObject.getString("action");
	            
	            // Stays 0 for actions that should not reach the UI; the final check treats 0 as
	            // nothing to send.
	            int iMsg                = 0;
	            
	            Bundle data             = new Bundle();
	            
	            // Every forwarded Bundle carries the action under "topic", alongside the message
	            // code.
	            data.putString("topic", iAction);
	            
	            Log.d(TAG,iAction);
	            
	            if(iAction.equals("linkTable")){
	            	
		            String iTable				= jObject.getString("tableno");
					String iNoOfPeople			= jObject.getString("pax");
					String iQrcodePageId	= jObject.getString("qrcodepageid");
					
					// Bundle keys come from string resources, so receivers must read them with the
					// same resource ids.
					data.putString(context.getString(R.string.mqtt_tableNum), iTable);
					data.putString(context.getString(R.string.mqtt_numPeople), iNoOfPeople);
					data.putString(context.getString(R.string.mqtt_qrcodepageid), iQrcodePageId);
					iMsg = MQTTUIMessenger.MQTT_ACTION_LINK_TABLE;
	            	
	            }else if (iAction.equals("reloadTable")){
	            	
	            	String iTable = jObject.getString("tableno");
	            	String iNoOfPeople = jObject.getString("pax");
	            	
					data.putString(context.getString(R.string.mqtt_tableNum), iTable);
					data.putString(context.getString(R.string.mqtt_numPeople), iNoOfPeople);
					
					iMsg = MQTTUIMessenger.MQTT_ACTION_RELOAD_TABLE;
	            }
	            
	            else if (iAction.equals("reloadMenu")){
	            	
	            	// Only the goMenuBoard flavor dedupes, and matches() tests the whole flavor
	            	// name as a regex. Example: time 7 after 0 is sent and 7 is stored; a second
	            	// time 7 is dropped; time 8 is sent again.
	            	if (BuildConfig.FLAVOR_product.matches("goMenuBoard")){
		            	int reloadCount = jObject.getInt("time");
					
		            	/**
		            	 * 比較上次reload數字
		            	 */
						if (reloadRepeat == reloadCount) {
							iMsg = 0;
						}else{
							reloadRepeat = reloadCount; 
							iMsg = MQTTUIMessenger.MQTT_ACTION_RELOAD_MENU;
						}
						
						
	            	}else{
	            		iMsg = MQTTUIMessenger.MQTT_ACTION_RELOAD_MENU;
	            	}
	            	
	            }
	            
	            else if (iAction.equals("unlinkTable")){
	            	
	            	// optString with a null fallback lets unlinkTable pass without a table number,
	            	// putting null under the table key.
	            	String unlinkTable = jObject.optString("tableno", null);			           					

	            	data.putString(context.getString(R.string.mqtt_tableNum), unlinkTable);
	            	iMsg = MQTTUIMessenger.MQTT_ACTION_UNLINK_TABLE;
	            }
	            
	            else if (iAction.equals("updateMenu")){		
	            	
	            	boolean downloadImage = jObject.getBoolean("downloadImage");
					
					data.putBoolean(context.getString(R.string.mqtt_downloadImage), downloadImage);
					
					iMsg = MQTTUIMessenger.MQTT_ACTION_UPDATE_MENU;
					
	            }
	            
	            else if (iAction.equals("updateApp")){
	            	
	            	iMsg = MQTTUIMessenger.MQTT_ACTION_UPDATE_APP;
	            	
	            }

	            else if (iAction.equals("updateConfig")){
	            	
	            	// updateConfig is recognized but mapped to 0, so it is swallowed instead of
	            	// being blanked as unknown.
	            	iMsg = 0;
	            	
	            }

	            else if (iAction.equals("stressPlaceOrder")){
	            	
	            	iMsg = MQTTUIMessenger.MQTT_ACTION_STREE_PLACE_ORDER;
	            }
	            
                else if (iAction.equals("stressLoadOrder")){
	            	
                	iMsg = MQTTUIMessenger.MQTT_ACTION_STREE_LOAD_ORDER;
                	
				}
                
                else if (iAction.equals("reboot")){
                	
                	iMsg = MQTTUIMessenger.MQTT_ACTION_REBOOT;
 
                }

                else if (iAction.equals("saveorder")){
					
					String iToken = jObject.getString("token");

					data.putString(context.getString(R.string.mqtt_saveOrder), iToken);
					
					iMsg = MQTTUIMessenger.MQTT_ACTION_SAVE_ORDER;
 
                }
                
                else if (iAction.equals("refreshItemQty")){
                	
                	// The out-of-stock array is passed on as its JSON text, so receivers must
                	// parse it again.
                	data.putString("outOfStock",  jObject.getJSONArray("outOfStock") .toString() );
                	
                	iMsg = MQTTUIMessenger.MQTT_ACTION_REFRESH_ITEM_QTY;
                	
                }
                
                else if (iAction.equals("memberDinein")){
                	
                	String iMemberName 		= jObject.getString("memberName");
                	String iMemberNum 		= jObject.getString("memberNum");
                	String iMsgText 		= jObject.getString("msg");
                	String iMemberType 		= jObject.getString("memberType");
                	
					data.putString(context.getString(R.string.mqtt_memberName), iMemberName);
					data.putString(context.getString(R.string.mqtt_memberNum), iMemberNum);
					data.putString(context.getString(R.string.mqtt_memberMsg), iMsgText);
					data.putString(context.getString(R.string.mqtt_memberType), iMemberType);
					
					iMsg = MQTTUIMessenger.MQTT_ACTION_MEMBER_LINK;
	            	
                }
                
				else if (iAction.equals("lastOrderWarning")) {
					iMsg = MQTTUIMessenger.MQTT_ACTION_LAST_ORDER_WARNING;
				}
				
				else if (iAction.equals("lastOrder")) {
					iMsg = MQTTUIMessenger.MQTT_ACTION_LAST_ORDER;
				}
				
				else if (iAction.equalsIgnoreCase("displayPickup")) {
					// Matched ignoring case, unlike the other actions. Each entry of "numbers" is
					// read as a string, and a missing callNumber becomes an empty string through
					// optString.
					iMsg = MQTTUIMessenger.MQTT_ACTION_DISPLAY_QUEUE;
					
					ArrayList<String> onGoingPickupList = new ArrayList<String>();
					JSONArray jsonArray = jObject.getJSONArray("numbers");
					for (int i = 0; i < jsonArray.length(); i++) {
						onGoingPickupList.add(jsonArray.getString(i));
					}
					data.putStringArrayList("numbers", onGoingPickupList);
					
					data.putString("callNumber", jObject.optString("callNumber"));;
				}
				
				else if (iAction.equals("appetiserHoldList")) {
					iMsg = MQTTUIMessenger.MQTT_ACTION_APPETISER_HOLD_LIST;
					
					ArrayList<String> appetiserHoldList = new ArrayList<String>();
					JSONArray jsonArray = jObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						appetiserHoldList.add(jsonArray.getString(i));
					}
					data.putStringArrayList("appetiserHoldList", appetiserHoldList);
				}
				
				else if (iAction.equals("displayHome")) {
					iMsg = MQTTUIMessenger.MQTT_ACTION_DISPLAY_HOME;
					
					// getBoolean makes detectSensor required. sensorId is forwarded only when
					// detection is on and the key exists.
					boolean detectSensor = jObject.getBoolean("detectSensor");
					if (detectSensor && jObject.has("sensorId")) {
						data.putString("sensorId", jObject.getString("sensorId"));
					}
					
					// Payload "bot" is forwarded under "dialogToken", while dismissHome forwards
					// it under "bot". Missing values become empty strings, and a missing
					// delayDisplay becomes 0.
					data.putString("dialogToken", jObject.optString("bot"));
					
					data.putInt("delayDisplay", jObject.optInt("delayDisplay"));
					
					data.putString("homeToken", jObject.optString("homeToken"));
					data.putString("homeTopic", jObject.optString("homeTopic"));
					
					// The device language chooses the text: English picks "en" when present, and
					// everything else falls back to "tc". Example: a French device given both "en"
					// and "tc" gets the "tc" text.
					String lang = Locale.getDefault().getLanguage();
					JSONObject delivery = jObject.optJSONObject("delivery");
					if (delivery != null) {
						JSONObject msgData = delivery.optJSONObject("msg");
						if (msgData != null) {
							String displayMsg;
							if (lang.matches(Locale.ENGLISH.getLanguage()) && msgData.has("en"))
								displayMsg = msgData.optString("en", null);
							else
								displayMsg = msgData.optString("tc", null);
							
							data.putString("displayMsg", displayMsg);
						}
						
						JSONObject speech = delivery.optJSONObject("speech");
						if (speech != null) {
							JSONObject spData;
							// Here the chosen language object is required: getJSONObject throws if
							// it is absent, and that drops the whole message.
							if (lang.matches(Locale.ENGLISH.getLanguage()) && speech.has("en"))
								spData = speech.getJSONObject("en");
							else
								spData = speech.getJSONObject("tc");
							
							String spMsg = spData.optString("msg");
							// An empty speech text is turned into null, so none of the three
							// speech keys is added.
							spMsg = (!TextUtils.isEmpty(spMsg))? spMsg : null;
							
							if (spMsg != null) {
								data.putString("speechCode", spData.optString("code"));
								data.putString("speechLocation", spData.optString("location"));
								data.putString("speechMsg", spMsg);
							}
						}
					}
					
					JSONObject remindData = jObject.optJSONObject("returnNotPressRemind");
					if (remindData != null) {
						// countdown defaults to 5 when the remind object lacks it.
						data.putInt("reminderTime", remindData.optInt("countdown", 5));
						data.putString("reminderMsg", remindData.optString("msg", null));
					}
				}
				
				else if (iAction.equals("dismissHome")) {
					iMsg = MQTTUIMessenger.MQTT_ACTION_DISMISS_CART_DIALOG;
					
					data.putString("bot", jObject.optString("bot"));
				}
				
				else {
	            	/***
	            	 * Add for if device listen to iAction not handle, need to dismiss the iAction. 
	            	 */
					iAction = "";
	            }
	           
	            // Unknown actions were blanked in the final else, so they send nothing, and
	            // neither does any action whose code was left at 0.
	            if (!iAction.isEmpty() && iMsg != 0)
	            	mqttService.sendMessageToUI(iMsg, data);

		} catch (JSONException e) {
			Log.e(TAG, "messageArrived", e);
		} catch (Exception e){
			Log.e(TAG, "messageArrived", e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// Logs only the first topic of the token; getMessage can throw MqttException, which is
			// caught below.
			Log.d(TAG,"message delivery complete : " + token.getTopics()[0] 
					+ " message : "	+ token.getMessage());
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
}
