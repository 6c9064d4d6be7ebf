/*
 * Lists order items in a RecyclerView and lets each row open a ComboFragment to finish its
 * follow-up choices. Binding hides the row's edit controls and shows the name, a quantity label
 * and the follow-up button. A click finds the catalog item with the same code. Each order option
 * whose first item code equals followUpCode is saved in a Bundle and replaced in place by a copy
 * of the catalog option from the same group. Every other option is limited to one choice. The
 * changed item then goes to the fragment, which replaces the main UI and is pushed on the back
 * stack.
 */
package com.fenletor.gomenu.adapter

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.fragment.ComboFragment
import com.fenletor.gomenu.fragment.FollowUpFragment
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.Option
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

class FollowUpAdapter(val activity: FragmentActivity, orderList: List<Item>) : RecyclerView.Adapter<FollowUpAdapter.ItemHolder>() {

    val orderList = orderList
    /**
     * Read once when the adapter is built, so a later change to FollowUpFragment.followUpCode does
     * not reach an existing adapter.
     */
    val followUpCode = FollowUpFragment.followUpCode

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FollowUpAdapter.ItemHolder {

        return ItemHolder(LayoutInflater.from(this.activity).inflate(R.layout.order_list_detail, parent, false))
    }

    override fun onBindViewHolder(holder: FollowUpAdapter.ItemHolder, position: Int) {

        val curOrder = orderList[position]

        // INVISIBLE hides these controls but keeps their layout space, so the row layout stays the
        // same as in the editable list.
        holder.orderModifier.visibility = View.INVISIBLE
        holder.orderDelete.visibility = View.INVISIBLE
        holder.orderPlus.visibility = View.INVISIBLE
        holder.orderMinus.visibility = View.INVISIBLE
        holder.orderName.text = curOrder.nameWithModifier
        holder.orderQty.text = this.concatQuantityWithLabel(curOrder)



        holder.orderFollowUp.setText(R.string.shopping_cart_follow_up_button)


        // The listener captures curOrder at bind time, so the click edits that exact Item object
        // from orderList.
        holder.orderFollowUp.setOnClickListener {
            val bundle = Bundle()

            // If no catalog item has the order's code, the options stay unchanged and the item is
            // passed on as it is.
            for (catalogItem in ShoppingCartHelper.getCatalog()) {
                if (catalogItem.code == curOrder.code) {
                    for (index in curOrder.optionList.indices) {
                        // Only the first option item decides the case. For example, if the option
                        // at position 2 starts with the follow-up code, the bundle gets keys
                        // "missingOption2" and "index2".
                        if(curOrder.optionList[index].optionItemList[0].code == followUpCode ) {
                            for (option in catalogItem.optionList) {
                                if (option.optionGroupCode == curOrder.optionList[index].optionGroupCode) {
                                    bundle.putSerializable("missingOption"+ index, curOrder.optionList[index])
                                    bundle.putInt("index"+ index, curOrder.optionList[index].optionItemList[0].index) // keep the index of the replaced option item
                                    // This changes curOrder in place, so the entry in orderList
                                    // changes too. The order's placeholder option is swapped for
                                    // a copy of the catalog's full option with the same group code.
                                    curOrder.optionList[index] = option.deepCopy() as Option
                                    // Only the first catalog option with a matching group code is
                                    // used.
                                    break
                                }
                            }
                        }else{
                            // Options that are not follow-up placeholders are fixed to exactly one
                            // selection in the fragment.
                            curOrder.optionList[index].minQty = 1
                            curOrder.optionList[index].maxQty = 1
                        }

                    }
                    // Stops at the first catalog item whose code matches.
                    break
                }
            }

            // The item is stored after the option swaps, so the fragment receives the filled-in
            // options.
            bundle.putSerializable("item", curOrder)
            bundle.putBoolean("isFollow", true)

            // create a ComboFragment
            var fragment = ComboFragment()
            fragment.setArguments(bundle)
            val transaction = this.activity.supportFragmentManager.beginTransaction()
            // The "combo" tag and the named back stack entry let back navigation return to the
            // previous screen.
            transaction.replace(R.id.MainActivityUI, fragment, "combo")
            transaction.addToBackStack("menuListBackStack")
            transaction.commit()
        }
    }

    override fun getItemCount(): Int {
        return this.orderList.size
    }

    /**
     * For qty 2 and label L this gives "x2L  (time)". For qty 0 it gives "0L", with no "x" prefix
     * and no time.
     */
    fun concatQuantityWithLabel(item: Item): String {
        var qty = ""
        qty = qty + item.qty.toString()
        qty = qty + ""
        qty = qty + ResourcesHelper.getStrings().get("shopping_cart_qty_label")

        if (item.qty > 0) {
            qty = "x" + qty
            qty = qty + "  (" + item.time + ")"
        }

        return qty
    }

    /**
     * Each view is looked up once, when the holder is created, and then reused as rows are
     * recycled.
     */
    class ItemHolder(viewItem: View): RecyclerView.ViewHolder(viewItem) {

        val orderName = viewItem.findViewById<View>(R.id.TextViewItem) as TextView
        val orderQty = viewItem.findViewById<View>(R.id.TextViewQty) as TextView
        val orderModifier = viewItem.findViewById<View>(R.id.addModifier) as Button
        val orderPlus = viewItem.findViewById<View>(R.id.qtyAddButton) as Button
        val orderMinus = viewItem.findViewById<View>(R.id.qtyMinusButton) as Button
        val orderPrice = viewItem.findViewById<View>(R.id.item_price) as TextView
        val orderFollowUp = viewItem.findViewById<View>(R.id.ediitOrder) as Button
        val orderDelete = viewItem.findViewById<View>(R.id.removeOrder) as Button
    }
}
