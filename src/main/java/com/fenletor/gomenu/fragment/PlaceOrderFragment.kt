/*
 * Shows the shopping cart for confirmation and submits it as an order. onCreateView builds the
 * list and buttons, and the submit button calls submitOrder, after an optional appetiser-hold
 * question. submitOrder starts a connection task on a worker thread and arms a timeout receiver
 * whose listener cancels the task. The task's listener sends success to connTaskResponseSuccess,
 * and sends failures to a same-token retry, to stock correction dialogs or to an error dialog. The
 * isSubmit flag and the connTask and executeTimeoutReceiver fields hold the state of one
 * submission, and clearConntask releases it. Pending back-stack pops and the survey replacement
 * are kept in fields, saved with the instance state and replayed in onResume if they did not
 * finish.
 */
package com.fenletor.gomenu.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.fenletor.gomenu.AlertBuilder
import com.fenletor.gomenu.BuildConfig
import com.fenletor.gomenu.MenuActivity
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.OrderItemAdapter
import com.fenletor.gomenu.core.ExecuteTimeoutReceiver
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.core.ResponseListener
import com.fenletor.gomenu.model.GoMenuMode
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper
import com.fenletor.mqtt.MQTTUIMessenger

class PlaceOrderFragment : Fragment() {
    companion object {
        private val TAG = PlaceOrderFragment::class.simpleName!!
        // Connection
        private val SAME_TOKEN_SUCCESS = "Please contact our staff"
        /**
         * Both texts are matched as substrings of a failure note in submitOrder: the success text
         * makes a failure count as a completed order, and this one opens the pending retry dialog.
         */
        private val SAME_TOKEN_PENDING = "Please wait."
    }
    /**
     * All three preference handles are assigned in onCreateView, so submitOrder and
     * connTaskResponseSuccess must not run before it; psPref holds the orderToken, tableNum and
     * appetiserMatch entries read or written here.
     */
    lateinit var defPref: SharedPreferences
    lateinit var psPref: SharedPreferences
    lateinit var configPref: SharedPreferences
    /**
     * Both exist only while a submission is in flight: submitOrder creates them and clearConntask
     * sets them back to null.
     */
    var executeTimeoutReceiver: ExecuteTimeoutReceiver? = null
    var connTask: PointsoftWSClient.ConnectionTask? = null
    lateinit var recyclerView: RecyclerView
    /**
     * Stops submitOrder from starting a second submission; clearConntask and the timeout listener
     * reset it.
     */
    var isSubmit = false
    /**
     * Set just before a navigation call and cleared just after, so a value that is still non-null
     * means the call threw; it is then saved with the instance state and retried in onResume.
     */
    private var popBackStackName: String? = null
    private var replaceFragment: String? = null

    /**
     * Persists any navigation that did not finish, so it can be replayed after the fragment is
     * recreated.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString("POP_BACK_STACK_NAME", popBackStackName)
        outState?.putString("REPLACE_FRAGMENT", replaceFragment)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
                // With no saved state, both fields become null and any pending navigation is
                // dropped.
                popBackStackName = savedInstanceState?.getString("POP_BACK_STACK_NAME")
        replaceFragment = savedInstanceState?.getString("REPLACE_FRAGMENT")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // A pending pop is replayed first; the survey replacement is replayed only when no pop is
        // pending.
        if (popBackStackName != null) {
            fragmentManager.popBackStack(popBackStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        } else if (replaceFragment != null) {
            // Only "survey" is handled; any other stored value does nothing.
            when(replaceFragment) {
                "survey" -> with(fragmentManager.beginTransaction()) {
                    replace(R.id.MainActivityUI, SurveyFragment(), "survey")
                    addToBackStack(null)
                    commit()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // hide menu
        GoMenuUIManager.hideMenuInFragment(activity)

        val rootView = inflater.inflate(R.layout.fragment_order_list, container, false)

        defPref = PreferenceManager.getDefaultSharedPreferences(activity)
        psPref = activity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
        configPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)

        with(rootView.findViewById(R.id.orderTitle) as TextView) {
            setText(R.string.confirm_order) // set title

            // init recycler view
            recyclerView = rootView.findViewById(R.id.orderList) as RecyclerView
            recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
            // The adapter gets the current cart list; the max-stock dialog in submitOrder later
            // refreshes it through notifyAdapterDataSetChanged after it changes quantities.
            recyclerView.setAdapter(OrderItemAdapter(activity, ShoppingCartHelper.getCartList()))

            rootView.findViewById<View>(R.id.priceLayout).visibility = View.GONE

            val back = rootView.findViewById(R.id.activity_back) as Button
            // Exceptions from the pop are swallowed, and popBackStackName then stays set, so
            // onResume retries the pop.
            back.setOnClickListener {
                try {
                    // pop back stack to menu list
                    popBackStackName = "menuListBackStack"
                    fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    popBackStackName = null
                } catch (e:Exception) {}
            }

            val back2 = rootView.findViewById(R.id.activity_back2) as Button
            // Menu mode turns the second button into a check-order button, and PreOrder and
            // MenuBoard hide it; any other mode leaves it as the layout defines it.
            if (GoMenuMode.Menu.mode == BuildConfig.mode) {
                if (BuildConfig.FLAVOR_product == "PNP") {
                    back2.setBackgroundResource(R.drawable.pnp_btn_check_order)
                } else {
                    back2.setText(R.string.shopping_cart_check_order)
                }
                back2.setOnClickListener {
                    GoMenuUIManager.checkOrder(fragmentManager, activity)
                }
            } else if (GoMenuMode.PreOrder.mode == BuildConfig.mode || GoMenuMode.MenuBoard.mode == BuildConfig.mode) {
                back2.visibility = View.GONE
            }

            if (BuildConfig.FLAVOR_product == "moumouclub") {
                back.visibility = View.GONE
                back2.visibility = View.GONE
            }

            val order = rootView.findViewById(R.id.activity_ok) as Button
            if (BuildConfig.FLAVOR_product == "PNP") {
                order.setBackgroundResource(R.drawable.pnp_btn_confirm_order)
            } else {
                order.setText(R.string.shopping_cart_submit)
            }
            // Yes and No store 1 or 0 under appetiserMatch before calling submitOrder, and Cancel
            // closes the dialog without submitting or touching the stored value.
            order.setOnClickListener {
                // ask if turn on appetiser holding
                if (ShoppingCartHelper.isDisplayAppetiserHoldDialog(activity)) {
                    val editor = psPref.edit()
                    AlertBuilder(activity)
                            .setTitle(R.string.dialog_title)
                            .setMessage(R.string.dialog_appetiser_message)
                            .setPositiveButton(R.string.dialog_yes, { di, i ->
                                editor.putInt("appetiserMatch", 1)
                                // commit writes synchronously, so the choice is stored before
                                // submitOrder builds the task.
                                editor.commit()

                                submitOrder()
                            })
                            .setNeutralButton(R.string.dialog_no, { di, i ->
                                editor.putInt("appetiserMatch", 0)
                                editor.commit()

                                submitOrder()
                            })
                            .setNegativeButton(R.string.dialog_cancel, null)
                            .create()
                            .show()
                } else {
                    submitOrder()
                }
            }
        }
        return rootView
    }

    // ==================================================================
    // Internal method
    // ==================================================================

    internal fun submitOrder() {
        // A second tap while a submission is in flight returns here and does nothing.
        if (isSubmit) {
            return
        }

        isSubmit = true

        try {
            // Get shopping cart
            val cartList = ShoppingCartHelper.getCartList()
            // An empty cart shows a flavour-specific message and stops before any task or timeout
            // is created.
            if (cartList.size == 0) {
                if (BuildConfig.FLAVOR_product == "PNP") {
                    GoMenuUIManager.openImageDialog(activity, R.drawable.pnp_dialog_no_item)
                } else {
                    GoMenuUIManager.openErrorDialog(activity, R.string.shopping_cart_empty)
                }
                return
            }

            // Created before the task so that the response listener, the worker thread and the
            // timeout listener below can all reach it.
            executeTimeoutReceiver = ExecuteTimeoutReceiver(activity)

            // When the demo preference is on, no request is sent: the cart is cleared locally and
            // control falls through to the pop at the end of the method.
            if (!defPref.getBoolean(getString(R.string.pref_demo), false)) {
                // PreOrder mode sends MD_SET_PRE_ORDER and every other mode sends
                // MD_SAVE_TABLE_ORDER; the third constructor argument also differs between the
                // two.
                if (GoMenuMode.PreOrder.mode == BuildConfig.mode) {
                    connTask = PointsoftWSClient.ConnectionTask(activity, PointsoftWSClient.MD_SET_PRE_ORDER, true)
                } else {
                    connTask = PointsoftWSClient.ConnectionTask(activity, PointsoftWSClient.MD_SAVE_TABLE_ORDER, false)
                }

                connTask!!.setResponseListener(object: ResponseListener {
                        override fun responseSuccessfully() {
                            connTaskResponseSuccess()
                        }

                        override fun responseFailed(note: String) {
                            // A note that contains the success text or equals "996" is handled
                            // exactly like a successful response.
                            if (note.contains(SAME_TOKEN_SUCCESS) || note == "996") {
                                connTaskResponseSuccess()
                            } else {
                                // Every other failure stops the timeout first, so it cannot fire
                                // while one of the dialogs below is open.
                                executeTimeoutReceiver!!.stop()

                                // Same-token pending case: clearConntask resets isSubmit, so the
                                // dialog's button can call submitOrder again with a new task and
                                // receiver.
                                if (note.contains(SAME_TOKEN_PENDING) || note == "995") {
                                    clearConntask()
                                    GoMenuUIManager.openDialog(activity, R.string.dialog_title_error, R.string.dialog_pending_same_token, false, DialogInterface.OnClickListener { di, which ->
                                        submitOrder()
                                    },true)

                                } else {
                                    // Stock is refreshed before the cart is inspected, so the
                                    // outOfStock and inStock values used below are the updated
                                    // ones.
                                    ShoppingCartHelper.updateItemStock()

                                    val outOfStockDesc = StringBuilder()
                                    val maxStockDesc = StringBuilder()
                                    val outOfStock = ArrayList<Item>()
                                    val maxStock = ArrayList<Item>()

                                    // Each item goes into at most one list: out-of-stock items
                                    // first, otherwise items with a positive inStock, listed as
                                    // "desc: inStock".
                                    for (item in cartList) {
                                        if (item.outOfStock) {
                                            outOfStock.add(item)
                                            outOfStockDesc.append("\n${item.desc}")
                                        } else if (item.inStock > 0) {
                                            maxStock.add(item)
                                            maxStockDesc.append("\n${item.desc}: ${item.inStock}")
                                        }
                                    }

                                    // Out-of-stock items take precedence: when any exist, the
                                    // max-stock dialog is not shown for this response.
                                    if (outOfStock.size > 0) {
                                        AlertBuilder(activity)
                                                .setCancelable(false)
                                                .setMessage(String.format(getString(R.string.shopping_cart_submit_with_out_of_stock), outOfStockDesc.toString()))
                                                .setNegativeButton(R.string.shopping_cart_remove_out_of_stock_then_back_to_menu, object : DialogInterface.OnClickListener {
                                                    // Removes the out-of-stock items, then returns to
                                                    // the menu list instead of resubmitting.
                                                    override fun onClick(di: DialogInterface?, which: Int) {
                                                        // Remove Out of stock item in shopping cart
                                                        for (item in cartList) {
                                                            if (item.outOfStock) {
                                                                ShoppingCartHelper.removeItem(item)
                                                            }
                                                        }
                                                        if (BuildConfig.FLAVOR_product == "moumouclub") {
                                                            (activity as MenuActivity).callbackAction(MQTTUIMessenger.CALLBACK_ACTION_MOUMOUCLUB_HIDE_BUTTONS, arrayOfNulls<Any>(1))
                                                        }

                                                        try {
                                                            // pop back stack to menu list
                                                            popBackStackName = "menuListBackStack"
                                                            fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                                                            popBackStackName = null
                                                        } catch (e: Exception) {}
                                                    }
                                                }).apply {
                                                    // The remove-and-submit option is offered only if
                                                    // some items would remain: with 3 items of which 1
                                                    // is out of stock, 3 - 1 = 2 > 0 adds it, and with
                                                    // all 3 out of stock only the back option is shown.
                                                    if (cartList.size - outOfStock.size > 0) {
                                                        setPositiveButton(R.string.shopping_cart_remove_out_of_stock_then_submit, object: DialogInterface.OnClickListener {
                                                            override fun onClick(di: DialogInterface?, which: Int) {
                                                                // Remove Out of stock item in shopping cart
                                                                for (item in cartList) {
                                                                    if (item.outOfStock) {
                                                                        ShoppingCartHelper.removeItem(item)
                                                                    }
                                                                }

                                                                // clearConntask below has already reset isSubmit by
                                                                // the time the user can press this, so the call
                                                                // starts a new submission.
                                                                submitOrder()
                                                            }
                                                        })
                                                    }
                                                }
                                                .create()
                                                .show()

                                    } else if (maxStock.size > 0) {
                                        AlertBuilder(activity)
                                                .setCancelable(false)
                                                .setMessage(String.format(getString(R.string.shopping_cart_submit_beyond_max_qty), maxStockDesc.toString()))
                                                .setNegativeButton(R.string.dialog_ok, object: DialogInterface.OnClickListener {
                                                    override fun onClick(di: DialogInterface?, which: Int) {
                                                        for (item in cartList) {
                                                            // Only items whose quantity exceeds the reported
                                                            // stock are changed; for example, qty 5 with inStock
                                                            // 3 passes 3 - 5 = -2 to setQuantity.
                                                            if (item.inStock > 0 && item.qty > item.inStock) {
                                                                ShoppingCartHelper.setQuantity(item, item.inStock - item.qty)
                                                            }
                                                        }
                                                        (recyclerView.getAdapter() as OrderItemAdapter).notifyAdapterDataSetChanged()
                                                    }
                                                })
                                                .create()
                                                .show()

                                    } else {
                                        // Any other failure shows the note formatted into the
                                        // submit_order_error_message string.
                                        GoMenuUIManager.openErrorDialog(activity, "${ResourcesHelper.getStrings()["submit_order_error_message"]}".format(note))
                                    }

                                    // Runs after each stock or error dialog is shown, which ends
                                    // this submission and drops the stored appetiser choice.
                                    clearConntask()
                                    psPref.edit().remove("appetiserMatch").commit()
                                }
                            }
                        }

                        override fun onCancelled() {
                        }
                    })

                // The network check, the wifi wait and execute() run on a worker thread.
                // Looper.prepare lets this thread host handlers, and Looper.loop at the end blocks
                // it until the looper is quit. The task and its timeout are held here, because a
                // quick answer may clear the fields before the worker reaches them.
                val task = connTask!!
                val timeoutReceiver = executeTimeoutReceiver!!
                Thread(Runnable {
                    Looper.prepare()
                    var isWifiOn = false
                    // Check Network
                    val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connectivityManager.activeNetworkInfo
                    // With no active network, isWifiOn stays false, so the worker tries to enable
                    // wifi.
                    if (networkInfo != null) {
                        try {
                            // An active network that is not wifi, such as mobile data, also counts
                            // as not on wifi.
                            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                                isWifiOn = true
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Check Wifi", e)
                            // Just consider it has connection
                            isWifiOn = true
                        }

                    }

                    val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    if (!isWifiOn) {
                        Log.d(TAG, "turn on wifi")
                        val enabling = wifiManager.setWifiEnabled(true)
                        // If the system accepts that, this poll returns once isWifiEnabled reports
                        // true, checking every 100 ms.
                        while (enabling && !wifiManager.isWifiEnabled) {
                            try {
                                Thread.sleep(100)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // Execute
                    task.execute()
                    // The timeout is armed only after execute() has been called, so the wifi wait
                    // is not counted toward it.
                    timeoutReceiver.setTimeout()

                    Looper.loop()
                }).start()

                // The listener is attached on the UI thread after the worker has started.
                // onTimeout reads the fields and not the local copies, so if a response has
                // already cleared them, the !! throws and the catch only logs it.
                executeTimeoutReceiver!!.setOnTimeoutListener(object : ExecuteTimeoutReceiver.OnTimeoutListener {
                    override fun onTimeout() {
                        try {
                            if (connTask!!.status == AsyncTask.Status.RUNNING) {
                                if (connTask!!.dialog != null && connTask!!.dialog.isShowing) {
                                    connTask!!.dialog.dismiss()
                                }

                                connTask!!.cancel(true)

                                GoMenuUIManager.openErrorDialog(activity, R.string.timeout_error)
                            }

                            executeTimeoutReceiver!!.stop()
                        } catch (e: Exception) {
                            Log.d(TAG, e.toString(), e)
                        }

                        // isSubmit is reset after each timeout, including when the task was no
                        // longer running.
                        isSubmit = false
                    }
                })
                // Returns so that the pop at the end of this method is skipped on the network
                // path; navigation then comes from the response handlers.
                return
            } else {
                if (BuildConfig.FLAVOR_product == "moumouclub") {
                    (activity as? MenuActivity)?.callbackAction(MQTTUIMessenger.CALLBACK_ACTION_MOUMOUCLUB_HIDE_BUTTONS, arrayOfNulls<Any>(1))
                }

                ShoppingCartHelper.clear()

                // Reset Item Modifier
                for (m in ShoppingCartHelper.getModifier()) {
                    m.isChecked = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "submit order", e)
            GoMenuUIManager.openErrorDialog(activity, e.message)
            return

        }

        // Reached only on the demo path, after the cart has been cleared locally.
        try {
            // pop back stack to menu list
            popBackStackName = "menuListBackStack"
            fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            popBackStackName = null
        } catch (e:Exception) {}
    }

    // Handles a successful order for the given token
    fun placeOrderSuccess(token: String) {
        if (connTask != null) {
            // Acts only when a task exists and the token matches the stored orderToken; otherwise
            // the call is ignored.
            if (psPref.getString("orderToken", "") == token) {
                // The task's progress dialog is closed and the task is cancelled, and then the
                // same success handling as a normal response runs.
                if (connTask!!.status == AsyncTask.Status.RUNNING) {
                    if (connTask!!.dialog != null && connTask!!.dialog.isShowing) {
                        connTask!!.dialog.dismiss()
                    }

                    connTask!!.cancel(true)
                }

                connTaskResponseSuccess()
            }
        }
    }

    internal fun connTaskResponseSuccess() {
        // The !! needs a submission in flight; once clearConntask has run, executeTimeoutReceiver
        // is null and this throws.
        executeTimeoutReceiver!!.stop()

        // The cart is cleared first and stock is refreshed afterwards.
        ShoppingCartHelper.clear()
        ShoppingCartHelper.updateItemStock()

        // Reset Item Modifier
        try {
            for (m in ShoppingCartHelper.getModifier()) {
                m.isChecked = false
            }

            if (BuildConfig.FLAVOR_product == "PNP") {
                GoMenuUIManager.openImageDialog(activity, R.drawable.pnp_dialog_success)
            } else {
                GoMenuUIManager.openDialog(activity, R.string.dialog_title, R.string.shopping_cart_submit_success)
            }

            // Auto Logout
            var isAutoLogout = false
            // Auto logout applies when it is enabled and the current tableNum is not in the
            // comma-separated exception list: with the list "3,7", table "7" stops at the match
            // and leaves it false, while table "5" ends with it true.
            if (configPref.getBoolean(GoMenuConfig.PREF_ORDER_AUTO_LOGOUT, GoMenuConfig.DEF_ORDER_AUTO_LOGOUT)) {
                val exceptList = configPref.getString(GoMenuConfig.PREF_TABLE_NO_AUTO_LOGOUT, GoMenuConfig.DEF_TABLE_NO_AUTO_LOGOUT)
                for (s in exceptList.split(",")) {
                    if (psPref.getString("tableNum", "") == s) {
                       isAutoLogout = false
                        break
                    } else {
                       isAutoLogout = true
                    }
                }
            }

            if (isAutoLogout) {
                // Logout runs only when the user presses this dialog's button.
                GoMenuUIManager.openDialog(activity, R.string.dialog_title, R.string.shopping_cart_submit_success, false, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        GoMenuUIManager.processLogout(activity, null)
                    }
                })
            } else {
                if (BuildConfig.FLAVOR_product == "moumouclub") {
                    (activity as? MenuActivity)?.callbackAction(MQTTUIMessenger.CALLBACK_ACTION_MOUMOUCLUB_HIDE_BUTTONS, arrayOfNulls<Any>(1))
                }

                // With surveys on, a survey that was already submitted leads back to the menu
                // list; otherwise the survey fragment replaces this one.
                if (configPref.getBoolean(GoMenuConfig.PREF_SHOW_SURVEY, false)) {
                    if (configPref.getBoolean(GoMenuConfig.PREF_SURVEY_SUBMITTED, false)) {
                        // pop back stack to menu list
                        popBackStackName = "menuListBackStack"
                        fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        popBackStackName = null
                    } else {
                        // replace to survey page
                        replaceFragment = "survey"
                        with(fragmentManager.beginTransaction()) {
                            replace(R.id.MainActivityUI, SurveyFragment(), "survey")
                            addToBackStack(null)
                            commit()
                        }
                        replaceFragment = null
                    }

                } else {
                    // pop back stack to menu list
                    popBackStackName = "menuListBackStack"
                    fragmentManager.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    popBackStackName = null
                }
            }

        } catch (e: Exception) {}
        clearConntask()

        // Clear PS Preference
        psPref.edit().remove("orderToken").commit()
        psPref.edit().remove("appetiserMatch").commit()
    }

    /**
     * Releases the state of one submission; a new submitOrder call can proceed only after this
     * runs or after the timeout resets isSubmit.
     */
    internal fun clearConntask() {
        connTask = null
        executeTimeoutReceiver = null

        isSubmit = false
    }
}
