/*
 * Builds the order review screen. It copies the cart's order list into `order`, keeping only items
 * of type "I" and dropping items priced zero or less unless config allows them. It then binds that
 * list to a RecyclerView through OrderItemAdapter. Button setup reads two SharedPreferences files:
 * goMenuConfig controls the follow-up button, and goMenuWSClient's buffet values can hide the
 * confirm button. The flavor check for "moumouclub" runs last, so it overrides the visibility set
 * by the earlier steps.
 */
package com.fenletor.gomenu.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.fenletor.TimePreference
import com.fenletor.gomenu.BuildConfig
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.OrderItemAdapter
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

import java.util.Calendar

class LoadOrderFragment : Fragment() {
    companion object {
        private val TAG = LoadOrderFragment::class.java.simpleName
    }
    /**
     * The same list instance is handed to OrderItemAdapter, so the adapter shows exactly what the
     * filter loop appended.
     */
    val order = ArrayList<Item>()

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        GoMenuUIManager.hideMenuInFragment(activity)
        val view = inflater.inflate(R.layout.fragment_order_list, container, false)
        val pref_goMenuConfig = activity!!.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)

        // Only copy items to show in the loadOrder screen
        for (item in ShoppingCartHelper.getOrderList()) {
            // The preference is read again for every item; when it is false, zero and negative
            // unit prices are both skipped.
            if (!pref_goMenuConfig.getBoolean(GoMenuConfig.PREF_SHOW_ZERO_PRICE, GoMenuConfig.DEF_SHOW_ZERO_PRICE)) {
                // Skip item with unit price of 0
                if (item.unitPrice <= 0) {
                    continue
                }
            }
            // Only type "I" survives, so an item of another type is excluded even when it has a
            // price.
            if (item.type=="I") {
                order.add(item)
            }
        }
        // With no items, the RecyclerView gets neither a layout manager nor an adapter and stays
        // empty.
        if (order.size == 0) {
            Log.d(TAG, "No order")
        } else {
            // Inflate Recycler view
            val orderList = view.findViewById<RecyclerView>(R.id.orderList)
            //Basic elements to initiate recycler view
            val layoutManager = LinearLayoutManager(activity!!,RecyclerView.VERTICAL,false)
            val adapter = OrderItemAdapter(activity!!, order,false)
            //Initiate recycler view
            orderList.layoutManager = layoutManager
            orderList.adapter = adapter
        }

        // Online order does not need to display total price here
        view.findViewById<View>(R.id.priceLayout).visibility = View.GONE

        // If a follow-up code is available, show Follow Up button
        val followUpCode = pref_goMenuConfig.getString(GoMenuConfig.PREF_FOLLOW_UP_CODE, GoMenuConfig.DEF_FOLLOW_UP_CODE)
        val followUpOrderButton = view.findViewById<Button>(R.id.activity_ok)
        // isBlank also treats a whitespace-only code as absent.
        if (followUpCode.isBlank()) {
            followUpOrderButton.visibility = View.GONE
        } else {
            followUpOrderButton.visibility = View.VISIBLE
            followUpOrderButton.setText(R.string.shopping_cart_follow_up)
            followUpOrderButton.setOnClickListener {
                GoMenuUIManager.followUpOrder(fragmentManager)
            }
        }

        // Continue Order button
        view.findViewById<Button>(R.id.activity_back).setOnClickListener {
            // The inclusive flag pops the "menuListBackStack" entry itself as well as every entry
            // above it.
            fragmentManager!!.popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // Confirm Order button
        val confirmOrderButton = view.findViewById<Button>(R.id.activity_back2)
        if (BuildConfig.FLAVOR_product=="PNP") {
            confirmOrderButton.setBackgroundResource(R.drawable.pnp_btn_place_order)
        }
        else {
            confirmOrderButton.setText(R.string.shopping_cart_confirm_order)
        }
        confirmOrderButton.setOnClickListener {
            GoMenuUIManager.confirmOrder(fragmentManager)
        }

        // Check if it is buffet order
        val pref_goMenuPS = activity!!.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
        val isBuffet = pref_goMenuPS.getBoolean("isBuffet", false)
        if (isBuffet) {
            // Table link time defaults to now when not stored
            val orderLastString = pref_goMenuPS.getString("lastOrder", "23:59:59")
            val nowTime = Calendar.getInstance()
            // A missing link time defaults to the current time, so the start check alone never
            // hides the button in that case.
            val startTime = pref_goMenuPS.getLong("tableLinkedTime", nowTime.timeInMillis)
            val orderStarT = Calendar.getInstance()
            orderStarT.timeInMillis = startTime
            val orderLastT = Calendar.getInstance()
            // The cutoff starts from the link time's date and gets hour and minute from lastOrder,
            // so it falls on the same day as linking.
            orderLastT.timeInMillis = startTime
            // Set hour to the last order time limit
            val hour = TimePreference.getHour(orderLastString)
            val min = TimePreference.getMinute(orderLastString)
            orderLastT.set(Calendar.HOUR_OF_DAY, hour)
            orderLastT.set(Calendar.MINUTE, min)
            orderLastT.set(Calendar.SECOND, 0)

            // Disable confirm order for PS buffet when order is late: linked or now past the cutoff
            if (orderStarT.after(orderLastT) || nowTime.after(orderLastT)) {
                confirmOrderButton.visibility = View.GONE
            }
        }

        // Disable up and confirm order buttons for MMC
        if (BuildConfig.FLAVOR_product == "moumouclub") {
            confirmOrderButton.visibility = View.GONE
            view.findViewById<View>(R.id.activity_back).visibility = View.GONE
            followUpOrderButton.visibility = View.GONE
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, not only on first creation, so the back button state is
        // re-applied when returning to this screen.
        GoMenuUIManager.setMMCBackButtonVisible(activity)
    }
}
