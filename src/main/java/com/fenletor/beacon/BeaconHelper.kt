/*
 * Keeps process-wide state that turns beacon scans into "return home" alert dialogs.
 * initBeaconManager registers a listener once, and that listener passes the serial of each mapped
 * beacon whose light reading is above zero to beaconChangeListener. startService and stopService
 * then control scanning. There are two dialog paths: a per-sensor dialog that closes itself and
 * messages the cartMapping value, and a per-token dialog with a delayed button and a reminder.
 * Both store their dialogs in cartDialog so clearDialog can close them. Message, delay, reminder
 * and speech settings are read only when a dialog is shown, so they must be set beforehand.
 */
package com.fenletor.beacon

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button

import com.sensoro.beacon.kit.Beacon
import com.sensoro.beacon.kit.BeaconManagerListener
import com.sensoro.cloud.SensoroManager
import com.fenletor.gomenu.AlertBuilder
import com.fenletor.gomenu.R
import com.fenletor.mqtt.MQTTUIMessenger
import com.fenletor.sound.SoundPlayer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class BeaconHelper {
    companion object {
        private val TAG = BeaconHelper::class.simpleName!!
    }

    interface OnBeaconChangeListener {
        fun onBeaconChange(serialNumber:String)
    }

    /**
     * All fields and functions sit in this object, so every caller shares one manager, one
     * listener, one mapping and one set of open dialogs.
     */
    @SuppressLint("StaticFieldLeak")
    object instance {
        var beaconManager: SensoroManager? = null
        @JvmField
        var beaconChangeListener: OnBeaconChangeListener? = null

        @JvmField
        var cartMapping = HashMap<String, String>()
        @JvmField
        var delayDisplayHome = -1

        @JvmField
        var displayMsg: String? = null
        /**
         * Tokens whose dialog is currently open, used to stop the same token from opening a second
         * dialog.
         */
        val dialogTokenList = arrayListOf<String>()
        var cartDialog = hashMapOf<String, AlertDialog>()

        var reminderMsg: String? = null
        /**
         * Seconds between the return button appearing and the single reminder firing.
         */
        var reminderTime = 0

        var speechCode: String? = null
        var speechLocation: String? = null
        var speechMessage: String? = null

        @JvmStatic
        fun initBeaconManager(applicationContext: Context) {
            // Only the first call creates the manager and listener; later calls do nothing, even
            // if they pass a different context.
            if (beaconManager == null) {
                beaconManager = SensoroManager.getInstance(applicationContext)
                with(beaconManager!!) {
                    setBeaconManagerListener(object : BeaconManagerListener {
                        override fun onUpdateBeacon(beacons: ArrayList<Beacon>) {
                            Log.d(TAG, "onUpdateBeacon: ${beacons.size}")
                            for (beacon in beacons) {
                                Log.d(TAG, "beacon: ${beacon.serialNumber}")
                                Log.d(TAG, "cartMapping: $cartMapping")
                                if (cartMapping.containsKey(beacon.serialNumber)) {
                                    Log.d(TAG,
                                            "onUpdateBeacon beacon: ${beacon.serialNumber}. Light: ${beacon.light}.")

                                    if (beacon.light > 0) {
                                        beaconChangeListener?.onBeaconChange(beacon.serialNumber)
                                    }
                                }
                            }
                        }

                        override fun onNewBeacon(beacon: Beacon) {
                            Log.d(TAG, "onNewBeacon: ${beacon.serialNumber}")
                        }

                        override fun onGoneBeacon(beacon: Beacon) {
                            Log.d(TAG, "onGoneBeacon: ${beacon.serialNumber}")
                        }
                    })
                }
            }
        }

        @JvmStatic
        fun startService() {
            // If initBeaconManager has not run, this does nothing. Inside with(it), stopService
            // and startService resolve to the manager's own methods, so scanning is stopped and
            // then restarted. Errors from starting are printed, not rethrown.
            beaconManager?.let {
                with(it) {
                    stopService()
                    try {
                        startService()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @JvmStatic
        fun stopService() {
            beaconManager?.stopService()
        }

        @JvmStatic
        fun displayAutoDismissReturnHomeDialog(context: Context, sensorId: String) {
            val builder = AlertBuilder(context)
            // The no-argument Handler uses the calling thread's Looper, so this must be called on
            // a thread that has one, such as the main thread.
            val handler = Handler()
            builder.setTitle(R.string.dialog_title)
                    .setMessage(displayMsg ?: context.getString(R.string.dialog_return_home))
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_return, null)
                    .setOnDismissListener {
                        // Cancels the pending auto-close if the dialog is dismissed by other
                        // means. Removing the mapping afterwards means updates from that beacon no
                        // longer reach the listener.
                        handler.removeCallbacksAndMessages(null)
                        MQTTUIMessenger.getInstance().sendWaitBotHome(cartMapping[sensorId])
                        cartMapping.remove(sensorId)
                    }
            val dialog = builder.create()
            cartDialog[sensorId] = dialog
            dialog.show()
            // When the timer fires, clearDialog dismisses the dialog, which runs the dismiss
            // listener above.
            handler.postDelayed({
                clearDialog(sensorId)
            }, (delayDisplayHome * 1000).toLong())

        }

        /**
         * The delayDisplayHome parameter hides the field of the same name, so this path uses only
         * the value passed in.
         */
        @JvmStatic
        fun displayReturnHomeDialog(context: Context, dialogToken: String, homeTopic: String, delayDisplayHome: Int) {
            if (dialogTokenList.contains(dialogToken)) return
            dialogTokenList.add(dialogToken)

            val builder = AlertBuilder(context)
            val handler = Handler()
            builder.setTitle(R.string.dialog_title)
                    .setMessage(displayMsg ?: context.getString(R.string.dialog_return_home))
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_return, null)
                    .setOnDismissListener {
                        handler.removeCallbacksAndMessages(null)
                        dialogTokenList.remove(dialogToken)
                        // This removes the token's entry from cartDialog, so a later clearDialog()
                        // call does not touch this dialog again.
                        clearDialog(dialogToken)
                        MQTTUIMessenger.getInstance().sendWaitBotHomeByTopic(homeTopic)
                    }
            val dialog = builder.create()
            cartDialog[dialogToken] = dialog
            dialog.show()
            SoundPlayer.getInstance().playAlertSound(speechCode,speechLocation,speechMessage)

            val positiveBtn: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The button stays hidden until the delay runs out, and because the dialog cannot be
            // cancelled, the user cannot close it before then.
            positiveBtn.visibility = View.GONE
            val reminderRunnable = Runnable {
                MQTTUIMessenger.getInstance().addCustomDiceMessage(reminderMsg ?: context.getString(R.string.wear_wait_reminder))
                SoundPlayer.getInstance().playAlertSound(speechCode,speechLocation,speechMessage)
            }
            // Example: with a delay of 5 and a reminderTime of 30, the button appears at 5 s and
            // the reminder fires once at 35 s. Dismissing the dialog cancels both steps.
            handler.postDelayed({
                positiveBtn.visibility = View.VISIBLE
                handler.postDelayed(reminderRunnable, (reminderTime * 1000).toLong())
            }, (delayDisplayHome * 1000).toLong())
        }

        @JvmStatic
        fun setWearReminder(msg: String?, timer: Int) {
            reminderMsg = msg
            reminderTime = timer
        }

        @JvmStatic
        fun setSpeechParameters(code: String?, location: String?, msg: String?) {
            speechCode = code
            speechLocation = location
            speechMessage = msg
        }

        @JvmStatic
        fun resetDialogTokenList() = dialogTokenList.clear()

        @JvmStatic
        fun clearDialog(cart: String? = null) {
            // A null or blank argument dismisses every stored dialog. Exceptions are swallowed so
            // that one failing dismiss does not stop the loop.
            if (cart.isNullOrBlank()) {
                for (dialog in cartDialog.values) {
                    try {
                        dialog.dismiss()
                    }catch (e: Exception) { }

                }
                cartDialog.clear()
            } else {
                try {
                    cartDialog[cart]?.dismiss()
                }catch (e: Exception){}

                // The entry is removed even when dismiss threw, so a failed dialog is not retried
                // later.
                cartDialog.remove(cart)
            }
        }
    }
}
