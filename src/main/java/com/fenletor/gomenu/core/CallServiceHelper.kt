/*
 * Loads call-service entries from a JSON file in the project directory into a list kept in the
 * instance object. The menu and dialog functions read that list, so init must run before they are
 * used. showCallServiceMenu returns a configured "callService" page if one exists. Otherwise it
 * shows a popup in which each menu id is a list position. Choosing an entry, or calling
 * openCallServiceDialog with a key, opens a confirmation dialog. When its listener fires, the
 * entry's wear message goes to MQTTUIMessenger and a notice dialog is shown.
 */
package com.fenletor.gomenu.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

import com.fenletor.gomenu.R
import com.fenletor.gomenu.freeflow.Page
import com.fenletor.gomenu.model.CallService
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper
import com.fenletor.mqtt.MQTTUIMessenger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class CallServiceHelper {

    companion object {
        private val TAG = CallServiceHelper::class.simpleName!!
    }

    object instance {
        private var callServiceList: ArrayList<CallService> = ArrayList()

        @Throws(IOException::class, JSONException::class)
        @JvmStatic // call static function like Java way
        fun init() {
            // The list is reset first, so calling init again replaces the entries instead of
            // adding duplicates.
            callServiceList =  ArrayList()

            val callServiceFile =  GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.CALL_SERVICE_FILE_NAME

            val file = File(callServiceFile)

            if (!file.exists()) {
                Log.d(TAG, "Call service file not found")
            }

            val stream = FileInputStream(file)
            var jsonString: String
            try {
                val fc = stream.channel
                // The whole file is mapped read-only and decoded with the platform default
                // charset, so the file must be stored in that encoding.
                val bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size())
                jsonString = Charset.defaultCharset().decode(bb).toString()
            } finally {
                stream.close()
            }

            val json = JSONObject(jsonString)
            // Each element needs "key", "wearMessage" and "zh"/"en" entries under "label" and
            // "confirmationDialog", or getString throws JSONException. "ja" is optional and
            // becomes null.
            val callServiceArray = json.getJSONArray("service")
            val callServiceCount = callServiceArray.length()

            // An empty array gives the empty range 0..-1, so no entries are added.
            for (i in 0..callServiceCount-1) {
                val callServiceObj = callServiceArray.getJSONObject(i)
                val label =  callServiceObj.getJSONObject("label")
                val confirmationDialog = callServiceObj.getJSONObject("confirmationDialog")

                var key = callServiceObj.getString("key")

                var labelZh = label.getString("zh")
                var labelEn = label.getString("en")
                var labelJp = label.optString("ja", null)

                var dialogZh = confirmationDialog.getString("zh")
                var dialogEn = confirmationDialog.getString("en")
                var dialogJp = confirmationDialog.optString("ja", null)

                val wearMessage = callServiceObj.getString("wearMessage")

                var callService = CallService(key, labelZh, labelEn, labelJp, dialogZh, dialogEn, dialogJp, wearMessage)

                callServiceList.add(callService)
            }
        }

        /**
         * Call service list dialog
         */
        @JvmStatic // call static function like Java way
        fun showCallServiceMenu(context: Context, anchor: View): Page? {

            // A page tagged "callService" takes priority. The caller gets that page, and no popup
            // is shown.
            for (page in ShoppingCartHelper.getPageList()) {
                if (page.tag == "callService") {
                    return page
                }
            }

            // set popup menu
            val popupMenu = PopupMenu(context, anchor)

            val listLength = callServiceList.size

            // The menu item id is the list index, which the click handler uses to find the entry
            // again.
            for (i in 0..listLength-1) {
                run {
                    popupMenu.menu.add(Menu.NONE, i, Menu.NONE, callServiceList.get(i).label)
                }
            }

            // set menu click action
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                if (item != null) {
                    openCallServiceDialog(context, callServiceList.get(item.itemId).confirmationDialog, callServiceList.get(item.itemId).wearMessage)
                    return@OnMenuItemClickListener true
                }
                false
            })

            // show popup menu
            popupMenu.show()

            // Null tells the caller that the popup was shown instead of a page being returned.
            return null
        }

        /**
         * Only the first entry with this key is used. An unknown key does nothing.
         */
        fun openCallServiceDialog(context: Context, key: String) {
            for (item in callServiceList) {
                if (item.key == key) {
                    openCallServiceDialog(context, item.confirmationDialog, item.wearMessage)
                    break
                }
            }
        }

        /**
         * Call service dialog
         */
        private fun openCallServiceDialog(context: Context?, dialogMessage: String, wearMessage: String) {

            // context is cast to Activity, so callers must pass an Activity.
            GoMenuUIManager.openDialog(
                context as Activity, R.string.dialog_title, dialogMessage, true,
                DialogInterface.OnClickListener { dialog, which ->
                        MQTTUIMessenger.getInstance().addCustomDiceMessage(wearMessage)
                        // A plain acknowledgement with only an OK button and no click handler.
                        AlertDialog.Builder(context).setTitle(R.string.call_service_message).setNeutralButton(R.string.dialog_ok, null).create().show()
                    },
                true)
        }
    }
}
