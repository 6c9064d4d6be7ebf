/*
 * An Android service that owns one Paho MQTT client, connects it on a background HandlerThread,
 * and relays traffic between the broker and bound components. Bound components talk to it through
 * a Messenger. They register a reply Messenger, then send codes to subscribe, unsubscribe, publish
 * or reconnect, and IncomingHandler handles these on the main looper. Incoming broker messages
 * reach MQTTPushCallBack, which calls back sendMessageToUI to fan them out to every registered
 * client. The topic array is the shared record of subscriptions: onCreate seeds it, subscribe and
 * unsubscribe keep it current, and the table-cleanup methods and connection recovery read it back.
 * The broker URL comes from the goMenuConfig preferences at each new connect attempt.
 */
package com.fenletor.mqtt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MQTTService extends Service {

	private static final String TAG = MQTTService.class.getSimpleName();
	// Binding returns this Messenger's binder, so every client message lands in IncomingHandler.
	final Messenger 		mMessenger = new Messenger(new IncomingHandler());
	public MqttAsyncClient 	mqttClient;
    // Overwritten from preferences before each new client is built.
    public static 	String 	BROKER_URL="";
    public static 		String 		mqttClientId;
    
    /* main topic for all device to subscribe to */
    public static final String      MAIN_TOPIC = "wo/gm/";
    
    public MqttPublish              mqttPublish;

    
    /* topics to send message to server */
    static final String             ADD_MESSAGE_TOPIC = "wo/dice/addMessageRequest/";
    static final String             CANCEL_OCTOPUS_TRANSACTION_TOPIC = "wo/gm/cancelIncompleteTransaction/";
    static final String		        SEND_BOT_HOME_TOPIC = "wo/gm/bot/";

    // Message codes understood by IncomingHandler; senders must use these same values.
    static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SUBSCRIBE_TO_BROKER = 3;
	static final int MSG_UNSUBSCRIBE_TO_BROKER = 4;
	static final int MSG_PUBLISH_TO_BROCKER = 5;
	static final int MSG_RECONNECT_TO_BROKER = 6;
	static final int MSG_UNSUBSCRIBE_ALL_TABLES = 7;
	static final int MSG_PUBLISH_NOTIFICATION_TO_TOPIC = 8;
	static final int MSG_UNSUBSCRIBE_UNUSED_TABLES = 9;
    
    // Reply Messengers of registered clients. IncomingHandler changes the list, and
    // sendMessageToUI reads it from the MQTT callback thread.
    ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	try{
	        	
        	switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	                mClients.add(msg.replyTo);
	                break;
	            case MSG_UNREGISTER_CLIENT:
	                mClients.remove(msg.replyTo);
	                break;
	            case MSG_SUBSCRIBE_TO_BROKER:
	            	// A missing "qos" array gives every topic defQOS. A supplied array must match
	            	// the topic count or Paho rejects the subscribe. A null topic array throws,
	            	// and the outer catch only logs it.
	            	String[] subtopic = msg.getData().getStringArray("topic");
	                
	            	int[] subQoS = msg.getData().getIntArray("qos");
	            	
	            	if (subQoS == null){
	            		subQoS = new int[subtopic.length];
	            		
	            		for (int index = 0; index < subtopic.length ; index++ )
	            			subQoS[index] = defQOS;
	            	}
	            	
	            	subscribeToTopic(subtopic, subQoS);
	            	break;
	            case MSG_UNSUBSCRIBE_TO_BROKER:
	            	String[] unsubtopic = msg.getData().getStringArray("topic");
	            	unsubscribeToTopic(unsubtopic);
	            	break;
	            case MSG_PUBLISH_TO_BROCKER:
					String pubtopic 	= msg.getData().getString("topic");
					String message 		= msg.getData().getString("message");
					int iMsg 			= msg.getData().getInt("replyWhat");
					
					boolean status = publishToTopic(pubtopic,message);
				
					// A reply is sent only when the sender set replyWhat and the publish failed,
					// so success stays silent. A null replyTo throws into the outer catch.
					if (iMsg != 0 && !status){

						Message reMsg 	= Message.obtain(null, iMsg);
						Bundle data 	= new Bundle();
						data.putBoolean("status", status);
						reMsg.setData(data);
						msg.replyTo.send(reMsg);
					}
					break;
				case MSG_RECONNECT_TO_BROKER:
					// Reconnecting starts a fresh worker thread whose first job runs
					// ServiceHandler's connect-and-subscribe loop. Nothing happens if the client
					// is already connected.
					if (!isAlreadyConnected()) {
						HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
				        thread.start();
				       
				        // the previous worker thread ends once its current job is done
				        mServiceLooper.quit();
				        mServiceLooper = thread.getLooper();
				        mServiceHandler = new ServiceHandler(mServiceLooper);
				        mServiceHandler.sendEmptyMessage(0);
					}
					break;
				case MSG_PUBLISH_NOTIFICATION_TO_TOPIC:
					pubtopic 	= msg.getData().getString("topic");
					message 	= msg.getData().getString("message");
					
					// Unlike MSG_PUBLISH_TO_BROCKER, this skips the connection check and publishes
					// with MqttMessage defaults, without waiting; the text is encoded in the
					// platform charset.
					MqttMessage mqttMessage = new MqttMessage(message.getBytes());
					mqttClient.publish(pubtopic, mqttMessage);
					break;
				case MSG_UNSUBSCRIBE_ALL_TABLES:
					unsubscribeAllTables();
					break;
				case MSG_UNSUBSCRIBE_UNUSED_TABLES:
					unsubscribeUnusedTables();
					break;
	            default:
	                super.handleMessage(msg);
	        }
			
          }catch (Exception e){
        	  Log.d(TAG, "IncomingHandler", e);
          }
        }
    }
    
    // Iterates back to front, so removing a dead client does not shift indices still to be
    // visited. The same Bundle instance is attached to each message.
    public void sendMessageToUI(int code, Bundle data) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Message msg = Message.obtain(null, code);
                msg.setData(data);

                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

	
    @Override 
    public IBinder onBind(Intent arg0) {
       return mMessenger.getBinder();
    }      
    
   @Override
   public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }
  
   
   // Handler that receives messages from the thread
   private final class ServiceHandler extends Handler {
       public ServiceHandler(Looper looper) {
           super(looper);
       }
       @Override
       public void handleMessage(Message msg) {
           // Runs on the worker thread. It retries connectToBroker every retryToBroker ms until
           // that succeeds or the service is destroyed, then subscribes to every topic held by
           // MQTTTopicFactory at defQOS.
           try {
               while (!connectToBroker()) {
                   if (isDestroy)
                       return;
           			Thread.sleep(retryToBroker);
               }
			
			// The factory holds whatever topics were last set, starting with the two stored in
			// onCreate.
			String[] mqttTopic = MQTTTopicFactory.getInstance(getApplicationContext()).getTopic();
			
			int[] mqttQoS = new int[mqttTopic.length];
			
			for (int index = 0; index < mqttTopic.length ; index++ )
				mqttQoS[index] = defQOS;
			
			   	subscribeToTopic(mqttTopic, mqttQoS);
			   	Toast.makeText(getApplicationContext(), "Mqtt start normal", Toast.LENGTH_SHORT).show();
			   	Log.d(TAG, "Mqtt start normal");
           } catch(Exception e){
        	   Toast.makeText(getApplicationContext(), 
						"Something went wrong!"
								+ e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, "Something went wrong!", e);
           }
       }
   }
   
  private ServiceHandler mServiceHandler;
     
  private Looper mServiceLooper;
  
  // Record of subscribed topics, rewritten by subscribeToTopic and unsubscribeToTopic and read
  // when resubscribing after a lost connection.
  public String[] topic = new String[] {};
  public int[] qos = new int[] {};
  
  // Default QoS 2 (exactly once) for subscriptions and publishes that give none.
  int defQOS = 2;

  private MQTTPushCallBack mPushCallBack;
  private MqttConnectOptions mqttConnectOptions;
  // Wait in ms (10 s) between connect attempts in ServiceHandler.
  private short retryToBroker = 10000;
  // Keep-alive in seconds given to MqttConnectOptions.
  private short keepAliveInterval = 15;
  // Checked by the ServiceHandler loop so it stops retrying once the service is gone.
  private boolean isDestroy = false;

  @Override
  public void onCreate() {
    // Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.  We also make it
    // background priority so CPU-intensive work will not disrupt our UI.
    HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    
    mServiceLooper = thread.getLooper();
    mServiceHandler = new ServiceHandler(mServiceLooper);
    
    mPushCallBack 	= new MQTTPushCallBack(this);
    
    //Store topic
    topic = new String[] {MAIN_TOPIC + "all", MAIN_TOPIC + MqttClient.generateClientId() + "/"};
    // The two starting topics are the shared "all" topic and a per-start topic built from
    // MqttClient.generateClientId, so each onCreate yields a new personal topic. The factory keeps
    // the same array for ServiceHandler.
    MQTTTopicFactory.getInstance(this).setTopic(topic);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();
      
      // For each start request, send a message to start a job and deliver the
      // start ID
      Message msg = mServiceHandler.obtainMessage();
      // Each start request queues one connect-and-subscribe job on the worker thread.
      msg.arg1 = startId;
      mServiceHandler.sendMessage(msg);
      
      // START_NOT_STICKY: the system does not recreate the service after killing it.
      return START_NOT_STICKY;
  }
  
  
  @Override
  public void onDestroy() {
	// Set first so a connect loop still running on the worker stops at its next check.
	isDestroy = true;
	  
	if(!isAlreadyConnected()){
		Log.e(TAG,"Unable to disconnect as we are not connected");
	} else {
		try {
			// Zero quiesce time: disconnects without waiting for in-flight work to finish.
			mqttClient.disconnect(0L);
			Toast.makeText(this, "mqtt disconnect", Toast.LENGTH_SHORT).show();
			Log.d(TAG,"mqtt disconnect");
		} catch (MqttException e) {
			Toast.makeText(getApplicationContext(), 
					"Something went wrong!"
							+ e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG,"Something went wrong!", e);
		}
	}
   }
  
  
  // Called from the worker loop and from MQTTPushCallBack.connectionLost. A new client, with a
  // freshly generated id and in-memory persistence, is built on each attempt. A failure returns
  // false so the caller retries.
  public boolean connectToBroker() {
		
		try {
			// a connected client is kept, not replaced by a new one
			if (isAlreadyConnected()) {
				return true;
			}
			
			SharedPreferences pref 	= getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			BROKER_URL = pref.getString(GoMenuConfig.PREF_MQTT_BROKER_URL, GoMenuConfig.DEF_MQTT_BROKER_URL);

			mqttClient = new MqttAsyncClient(BROKER_URL, MqttClient.generateClientId(), new MemoryPersistence());
			
			Log.d(TAG,"start to connect broker : " + BROKER_URL);

			//assign keepalive_interval of connection if needed (in seconds)
		    mqttConnectOptions = new MqttConnectOptions();
			mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);
			
			//Provide a callback to process a reply message from the MQTT broker
			mqttClient.setCallback(mPushCallBack);
			// waitForCompletion makes this async client connect synchronously, and the callback
			// set just before is in place before any message can arrive.
			mqttClient.connect(mqttConnectOptions).waitForCompletion();
			
			return true;
			} catch (MqttException e) {
		    // If the client reports connected despite the exception, that still counts as success.
		    if (isAlreadyConnected()) {
		        return true;
		    }
		    Log.e(TAG,"connect broker " + e.toString());
		}
		
		return false;
	}

	private boolean isAlreadyConnected() {
		return ((mqttClient != null) && (mqttClient.isConnected() == true)) ? true
				: false;
	}

	// Applies defQOS to every topic; MQTTPushCallBack uses this to resubscribe after a lost
	// connection.
	public void subscribeToTopic(final String[] topicName) {
		int qualitiesOfService[] = new int[topicName.length];
		for (int index = 0; index < qualitiesOfService.length; index++) {
			qualitiesOfService[index] = defQOS;
		}

		subscribeToTopic(topicName, qualitiesOfService);
	}

	public void subscribeToTopic(final String[] topicName, final int[] qualitiesOfService) {

		if (!isAlreadyConnected()) {
			Log.e(TAG,"Unable to subscribe as we are not connected");
		} else {
			// The topic record is merged and de-duplicated before the broker call, so it lists the
			// requested topics even if that call then fails. When not connected, nothing is
			// recorded.
			try {
				
				//Subscribe to the requested topic
				//The QoS specified is the maximum level that messages will be sent to the client at.
				//For instance if QoS 1 is specified, any messages originally published at QoS 2 will 
				//be downgraded to 1 when delivering to the client but messages published at 1 and 0 
				//will be received at the same level they were published at.				
		    topic = Utils.unquie(
		        Utils.concat(topic, topicName));
		    
		    Log.d(TAG, "TOPIC subscribed");
		    for (String newTopic : topic) {
		    	Log.d(TAG, newTopic);
		    }
		    
				Log.d(TAG,"topicName " + topicName.length);
				Log.d(TAG,"qualitiesOfService " + qualitiesOfService.length);
			    mqttClient.subscribe(topicName, qualitiesOfService);
				Log.d(TAG,"subscribe");							
			} catch (IllegalArgumentException iae) {
				Log.e(TAG,"subscribe failed - illegal argument", iae);
			} catch (MqttException me) {
				Log.e(TAG,"subscribe failed - MQTT exception", me);
			} catch (Exception e) {
				Log.e(TAG,"subscribe failed", e);
			}

		}
	}	

	public void unsubscribeToTopic(final String[] topicName) {

		if (!isAlreadyConnected()) {
			Log.e(TAG,"Unable to unsubscribe as we are not connected");
		} else {
			try {

			  // As with subscribing, the record drops the topics before the broker call is made.
			  topic = Utils.removeAllMatch(topic, topicName);
			  
		    Log.d(TAG, "TOPIC subscribed");
		    for (String newTopic : topic) {
		      Log.d(TAG, newTopic);
		    }
			    
			    mqttClient.unsubscribe(topicName);
			    Log.d(TAG,"unsubscribe");
			} catch (IllegalArgumentException iae) {
				Log.e(TAG,"unsubscribe failed - illegal argument", iae);
			} catch (MqttException me) {
				Log.e(TAG,"unsubscribe failed - MQTT exception", me);
			} catch (Exception e) {
				Log.e(TAG,"unsubscribe failed", e);
			}

		}
	}
	
	// Selection is a plain substring test on "table", so it matches any recorded topic containing
	// that text.
	public void unsubscribeAllTables() {
		List<String> tableTopicList = new ArrayList<String>();
		for (String topic : topic) {
			if (topic.contains("table") )
				tableTopicList.add(topic);
		}
		
		String[] tableTopic = new String[tableTopicList.size()];

		// Nothing is sent to the broker when no topic matches.
		if (tableTopicList.size() > 0)
			unsubscribeToTopic( tableTopicList.toArray(tableTopic) );
	}
	
	public void unsubscribeUnusedTables() {
		SharedPreferences pref 		= getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		// Only the current table's topic, built as wo/gm/table/<tableNum>/, is kept. Example: with
		// tableNum 12, wo/gm/table/12/ stays and wo/gm/table/5/ is unsubscribed. With no stored
		// table the kept name is wo/gm/table//, so every matching table topic goes.
		String workingTableNum = pref.getString("tableNum", "");
		
		List<String> tableTopicList = new ArrayList<String>();
		
		for (String topic : topic) {
			if (topic.contains("table") && !topic.equals(MAIN_TOPIC + "table/" + workingTableNum + "/"))
				tableTopicList.add(topic);
		}
		
		String[] tableTopic = new String[tableTopicList.size()];

		if (tableTopicList.size() > 0)
			unsubscribeToTopic( tableTopicList.toArray(tableTopic) );
	}

	// Caches the result in the static field, so the first computed id is reused for the process.
	// Ids longer than MAX_MQTT_CLIENTID_LENGTH (22) characters are cut to that length.
	@SuppressLint("DefaultLocale")
	private String generateClientId() {
		
		if (mqttClientId == null) {
			
			mqttClientId =  Settings.System.getString(getContentResolver(),
	                Settings.Secure.ANDROID_ID).toUpperCase(
	            	Locale.getDefault());

			if (mqttClientId.length() > MAX_MQTT_CLIENTID_LENGTH){
				mqttClientId = mqttClientId.substring(0,MAX_MQTT_CLIENTID_LENGTH);
			}	
		}
		
		return mqttClientId;
	}
	
	/** Max MQTT clientID length. **/
	public static final int MAX_MQTT_CLIENTID_LENGTH = 22;

	/**
	 * @param topicName
	 * @param message
	 */
	public boolean publishToTopic(final String topicName, final String message) {
		
		if (!isAlreadyConnected()) {
			Log.e(TAG,"Unable to publish as we are not connected");
		    return false;
		} else {
			try {
				Log.d(TAG,"publish start");
				
				// Publishes at defQOS, not retained, encoding the text in the platform charset.
				IMqttDeliveryToken pubToken = mqttClient.publish(topicName, message.getBytes(), defQOS, false, null, null);
				
				// Waits at most 1 s, so a publish not completed in that time yields false, either
				// from isComplete or through the catch blocks.
				pubToken.waitForCompletion(1000);
				
				Log.d(TAG,"publish complete");
				return pubToken.isComplete();
				
			} catch (IllegalArgumentException iae) {
				Log.e(TAG,"publish failed - illegal argument", iae);
			} catch (MqttException me) {
				Log.e(TAG,"publish failed - MQTT exception", me);
			} catch (Exception e) {
				Log.d(TAG,"publish failed", e);
			}
		}

		return false;
	}

}
