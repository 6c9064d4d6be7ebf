/*
 * Shows the shopping cart in a RecyclerView, with each cart item followed by the option items
 * chosen for it, and lets the user change quantities, modifiers and combos from the rows. The
 * constructor fills displayList from the list it is given; after that, every click handler first
 * changes cart state through ShoppingCartHelper and then calls notifyAdapterDataSetChanged, which
 * rebuilds displayList from ShoppingCartHelper.getCartList() and rebinds every row.
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the type numbers 0 and 1,
 * because binding casts the holder by type. The two SharedPreferences supply the order limits
 * checked when a quantity goes up.
 */
package com.fenletor.gomenu.adapter

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import com.fenletor.gomenu.AlertBuilder
import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.core.Utils
import com.fenletor.gomenu.fragment.ComboFragment
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.Modifier
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

class OrderItemAdapter @JvmOverloads constructor(val activity: Activity, orderList: List<Item>, val modifiable: Boolean = true) : RecyclerView.Adapter<OrderItemAdapter.BaseItemHolder>() {
    /**
     * Flattened rows, one level deep: each top-level item followed by its option items with qty >
     * 0. An item A whose options hold B (qty 1) and C (qty 0) gives [A, B].
     */
    val displayList: ArrayList<Item> = ArrayList()
    /**
     * Both preference stores are read inside the click handlers rather than cached as values, so a
     * changed limit takes effect on the next click.
     */
    val confPref: SharedPreferences
    val psPref: SharedPreferences

    // Option rows ("1" or "O") use the option layout, everything else the order layout
    override fun getItemViewType(position: Int): Int {
        // Type 1 picks the option layout and OptionItemHolder; type 0 picks the detail layout and
        // OrderItemHolder.
        return when (displayList[position].type) {
            "1", "O" -> 1
            else -> 0
        }
    }

    /**
     * Both layouts must contain these three ids, because casting a missing view (null) to a
     * non-null type throws when the holder is created.
     */
    open class BaseItemHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        val orderName: TextView = viewItem.findViewById(R.id.TextViewItem) as TextView
        val orderQty: TextView = viewItem.findViewById(R.id.TextViewQty) as TextView
        val orderModifier: Button = viewItem.findViewById(R.id.addModifier) as Button
    }

    /**
     * These controls exist only in order_list_detail, so only type-0 rows may be cast to this
     * holder.
     */
    class OrderItemHolder(viewItem: View) : BaseItemHolder(viewItem) {
        val orderPlus: Button = viewItem.findViewById(R.id.qtyAddButton) as Button
        val orderMinus: Button = viewItem.findViewById(R.id.qtyMinusButton) as Button
        val orderPrice: TextView = viewItem.findViewById(R.id.item_price) as TextView
        val orderEdit: Button = viewItem.findViewById(R.id.ediitOrder) as Button
        val orderDelete: Button = viewItem.findViewById(R.id.removeOrder) as Button
    }

    class OptionItemHolder(viewItem: View) : BaseItemHolder(viewItem)

    /**
     * Runs after the property initializers, so displayList already exists when the first list is
     * built.
     */
    init {
        confPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        psPref = activity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
        updateCartListDisplay(orderList)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseItemHolder {
        return when (viewType) {
            1 -> {
                // attachToRoot is false because the RecyclerView attaches the row itself; the
                // parent is passed only for layout params.
                val viewOption = LayoutInflater.from(activity).inflate(R.layout.order_list_option, parent, false)
                OptionItemHolder(viewOption)
            }
            else -> {
                val viewItem = LayoutInflater.from(activity).inflate(R.layout.order_list_detail, parent, false)
                OrderItemHolder(viewItem)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        val item = displayList[position]

        when (holder.itemViewType) {
            1 -> {
                val optionHolder = holder as OptionItemHolder
                optionHolder.orderName?.setText(item.nameWithModifier)
                optionHolder.orderQty?.setText(concatQuantityWithLabel(item))
                // Holders are recycled, so the button's visibility is set in both branches, never
                // left from an earlier row.
                if (modifiable && item.modifierGroupList.size > 0) {
                    optionHolder.orderModifier?.visibility = View.VISIBLE
                    optionHolder.orderModifier?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Picks from the global modifier list those whose category is among
                            // this item's groups, keeping the global order; modifierList and
                            // modifierDescList stay index-aligned for the dialog.
                            val modifierList = ArrayList<Modifier>()
                            val modifierDescList = ArrayList<String>()
                            for (modifier in ShoppingCartHelper.getModifier()) {
                                for (category in item.modifierGroupList) {
                                    if (modifier.category.equals(category)) {
                                        modifierList.add(modifier)
                                        modifierDescList.add(modifier.desc)
                                    }
                                }
                            }
                            val checkedArr = BooleanArray(modifierList.size)
                            for (i in 0 until checkedArr.size) {
                                checkedArr[i] = false
                            }
                            // Pre-checks a dialog entry when the item already holds a modifier
                            // with the same code. If the item holds code M2 and the candidates are
                            // [M1, M2], the array becomes [false, true].
                            for ((i, modifier) in modifierList.withIndex()) {
                                for (m in item.modifierList) {
                                    if (modifier.code.equals(m.code)) {
                                        checkedArr[i] = true
                                        break
                                    }
                                }
                            }
                            AlertBuilder(activity)
                                    .setTitle(String.format(activity.resources.getString(R.string.order_modifier_title_for_one_item), item.desc))
                                    .setMultiChoiceItems(modifierDescList.toTypedArray(), checkedArr, object: DialogInterface.OnMultiChoiceClickListener {
                                        // pos indexes modifierList. Checking adds that modifier to
                                        // the item; unchecking removes every entry with the same
                                        // code, so duplicates go too.
                                        override fun onClick(dialog: DialogInterface?, pos: Int, isChecked: Boolean) {
                                            if (isChecked) {
                                                item.modifierList.add(modifierList[pos])
                                            } else {
                                                val iter = item.modifierList.iterator()
                                                while (iter.hasNext()) {
                                                    if (iter.next().code == modifierList[pos].code) {
                                                        iter.remove()
                                                    }
                                                }
                                            }
                                            // Each toggle rebuilds the rows, so the row's name
                                            // with modifiers updates while the dialog is still
                                            // open.
                                            notifyAdapterDataSetChanged()
                                        }
                                    }).setNegativeButton(R.string.dialog_ok, null).create().show()
                        }
                    })
                } else {
                    optionHolder.orderModifier?.visibility = View.GONE
                }
            }

            0 -> {
                // Order rows set up the modifier button whatever modifiable is; the read-only
                // branch further down hides it again afterwards.
                val itemHolder = holder as OrderItemHolder
                itemHolder.orderName.text = item.nameWithModifier
                itemHolder.orderQty.text = concatQuantityWithLabel(item)
                // Price is always hidden in this list.
                itemHolder.orderPrice?.visibility = View.GONE
                if (item.modifierGroupList.size > 0) {
                    itemHolder.orderModifier.visibility = View.VISIBLE
                    itemHolder.orderModifier.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val modifierList = ArrayList<Modifier>()
                            val modifierDescList = ArrayList<String>()
                            for (modifier in ShoppingCartHelper.getModifier()) {
                                for (category in item.modifierGroupList) {
                                    if (modifier.category.equals(category)) {
                                        modifierList.add(modifier)
                                        modifierDescList.add(modifier.desc)
                                    }
                                }
                            }
                            val checkedArr = BooleanArray(modifierList.size)
                            for (i in 0 until checkedArr.size) {
                                checkedArr[i] = false
                            }
                            for ((i, modifier) in modifierList.withIndex()) {
                                for (m in item.modifierList) {
                                    if (modifier.code.equals(m.code)) {
                                        checkedArr[i] = true
                                        break
                                    }
                                }
                            }
                            AlertBuilder(activity)
                                    .setTitle(String.format(activity.resources.getString(R.string.order_modifier_title_for_one_item), item.desc))
                                    .setMultiChoiceItems(modifierDescList.toTypedArray(), checkedArr, object: DialogInterface.OnMultiChoiceClickListener {
                                        override fun onClick(dialog: DialogInterface?, pos: Int, isChecked: Boolean) {
                                            if (isChecked) {
                                                item.modifierList.add(modifierList[pos])
                                            } else {
                                                val iter = item.modifierList.iterator()
                                                while (iter.hasNext()) {
                                                    if (iter.next().code == modifierList[pos].code) {
                                                        iter.remove()
                                                    }
                                                }
                                            }
                                            notifyAdapterDataSetChanged()
                                        }
                                    }).setNegativeButton(R.string.dialog_ok, null).create().show()
                        }
                    })
                } else {
                    itemHolder.orderModifier.visibility = View.GONE
                }
                if (modifiable) {
                    itemHolder.orderEdit.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Items with options are edited in ComboFragment; all other items go
                            // through the quantity dialog.
                            if (item.optionList.size > 0) {
                                val bundle = Bundle()
                                // The fragment gets the item itself (serialized) plus isEdit,
                                // replaces the MainActivityUI container and goes on the back
                                // stack, so Back returns to the order list. The cast throws if the
                                // activity is not a FragmentActivity.
                                bundle.putSerializable("item", item)
                                bundle.putBoolean("isEdit", true)
                                val comboFragment = ComboFragment()
                                comboFragment.arguments = bundle
                                val ft = (activity as FragmentActivity).supportFragmentManager.beginTransaction()
                                ft.replace(R.id.MainActivityUI, comboFragment, "combo")
                                ft.addToBackStack("orderListBackStack")
                                ft.commit()
                            } else {
                                setQuantity(item, itemHolder)
                            }
                        }
                    })
                    if (item.optionList.size <= 0) {
                        itemHolder.orderEdit.visibility = View.GONE
                    } else {
                        itemHolder.orderEdit.visibility = View.VISIBLE
                    }
                    itemHolder.orderPlus.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Four limits are checked in this order, and the first one that fails
                            // shows a dialog and returns without changing the cart. inStock -1
                            // means no stock limit; with inStock 5 and 5 already in the cart, 6 >
                            // 5 blocks the add.
                            if (item.inStock != -1 && ShoppingCartHelper.getItemQuantity(item) + 1 > item.inStock) {
                                GoMenuUIManager.openDialog(activity, R.string.dialog_title, String.format(activity.resources.getString(R.string.shopping_cart_remainder_in_stock), item.desc, item.inStock))
                                return
                            }
                            val maxTotalQty = confPref.getInt(GoMenuConfig.PREF_MAX_TOTAL_QTY_PER_ORDER, GoMenuConfig.DEF_MAX_TOTAL_QTY_PER_ORDER)
                            // -1 turns this check off; with a maximum of 20 and 20 units already
                            // in the cart, the add is blocked.
                            if (maxTotalQty != -1 && ShoppingCartHelper.getCartQuantity() >= maxTotalQty) {
                                GoMenuUIManager.openDialog(activity, R.string.dialog_title, String.format(activity.resources.getString(R.string.shopping_cart_max_total_qty_remind), maxTotalQty))
                                return
                            }
                            // The per-head limit is multiplied by numOfPeople (default 1) and
                            // compared in cents, since the cart total is divided by 100 for
                            // display. With 300 per head and 2 people the limit is 60000; a total
                            // of 59900 plus a unitPrice of 200 gives 60100, which is blocked.
                            val maxAmount = confPref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER)*psPref.getInt("numOfPeople", 1)
                            if (ShoppingCartHelper.getCartTotal() + item.unitPrice*1 > maxAmount*100) {
                                GoMenuUIManager.openDialog(activity, R.string.dialog_title, String.format(activity.resources.getString(R.string.shopping_cart_max_amt_remind), ResourcesHelper.getStrings().get("currency"), maxAmount))
                                return
                            }
                            val waitLimit = confPref.getInt(GoMenuConfig.PREF_WAIT_LIMIT, GoMenuConfig.DEF_WAIT_LIMIT)
                            // Only items flagged waitLimit are held to the waiting-quantity cap.
                            if (item.waitLimit && ShoppingCartHelper.getWaitLimitQuantity() >= waitLimit) {
                                GoMenuUIManager.openDialog(activity, R.string.dialog_title, String.format(activity.resources.getString(R.string.shopping_cart_max_wait_qty_remind), waitLimit))
                                return
                            }
                            // The second argument is a change to the quantity, not the new
                            // quantity, so this adds one unit.
                            ShoppingCartHelper.setQuantity(item, 1)
                            itemHolder.orderQty.text = concatQuantityWithLabel(item)
                            (activity.findViewById(R.id.total_amount) as TextView)
                                    .setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0))
                            notifyAdapterDataSetChanged()
                        }
                    })
                    itemHolder.orderMinus.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Lowering the quantity checks no limits; how a count reaching zero is
                            // handled is left to ShoppingCartHelper.
                            ShoppingCartHelper.setQuantity(item, -1)
                            itemHolder.orderQty.text = concatQuantityWithLabel(item)
                            (activity.findViewById(R.id.total_amount) as TextView)
                                    .setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0))
                            notifyAdapterDataSetChanged()
                        }
                    })
                    // Plus and minus are shown only for rows whose index is 0 and that have no
                    // options; combos change through the edit button instead.
                    if (item.index != 0 || item.optionList.size > 0) {
                        itemHolder.orderPlus.visibility = View.GONE
                        itemHolder.orderMinus.visibility = View.GONE
                    } else {
                        itemHolder.orderPlus.visibility = View.VISIBLE
                        itemHolder.orderMinus.visibility = View.VISIBLE
                    }
                    itemHolder.orderDelete.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The item is removed first, so the badge, the rebuilt rows and the
                            // total all read the cart without it.
                            ShoppingCartHelper.removeItem(item)
                            GoMenuUIManager.showAllBadgeView(activity)
                            notifyAdapterDataSetChanged()
                            (activity.findViewById(R.id.total_amount) as TextView)
                                    .setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0))
                        }
                    })
                } else {
                    // Read-only mode hides every control, including the modifier button that the
                    // code above may have made visible.
                    itemHolder.orderModifier?.visibility = View.GONE
                    itemHolder.orderEdit?.visibility = View.GONE
                    itemHolder.orderDelete?.visibility = View.GONE
                    itemHolder.orderPlus?.visibility = View.GONE
                    itemHolder.orderMinus?.visibility = View.GONE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * With qty 2 and label L this gives "x2L"; qty 0 gives "0L" with no "x"; when not modifiable,
     * " (time)" is appended.
     */
    fun concatQuantityWithLabel(item: Item): String {
        var orderQty = "${item.qty.toString()}${ResourcesHelper.getStrings().get("shopping_cart_qty_label")}"
        if (item.qty > 0) orderQty = "x"+orderQty
        if (!modifiable) orderQty += " (${item.time})"
        return orderQty
    }

    /**
     * Dialog for setting an exact quantity, with the picker limited to 1 to item.maxQtyPerOrder
     * and starting at the current qty.
     */
    fun setQuantity(item: Item, itemHolder: BaseItemHolder) {
        val dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_set_quantity, null)
        val qtyPicker = dialog.findViewById(R.id.quantityPicker) as NumberPicker
        qtyPicker.maxValue = item.maxQtyPerOrder
        qtyPicker.minValue = 1
        qtyPicker.wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's text field from taking focus, so the soft
        // keyboard does not open.
        qtyPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        qtyPicker.value = item.qty
        AlertBuilder(activity)
                .setTitle(item.desc)
                .setView(dialog)
                .setPositiveButton(R.string.dialog_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Turns the chosen value into a change: 3 in the cart and 5 picked gives
                        // +2, and 2 picked gives -1.
                        val qtyChange = qtyPicker.value - ShoppingCartHelper.getItemQuantity(item)
                        val maxAmount = confPref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER)*psPref.getInt("numOfPeople", 1)
                        // Only the amount limit is checked here, using the change times unitPrice.
                        // A negative change lowers the total, so it passes unless the cart is
                        // already over the limit.
                        if (ShoppingCartHelper.getCartTotal() + item.unitPrice*qtyChange > maxAmount*100) {
                            GoMenuUIManager.openDialog(activity, R.string.dialog_title, String.format(activity.resources.getString(R.string.shopping_cart_max_amt_remind), ResourcesHelper.getStrings().get("currency"), maxAmount))
                            return
                        }
                        // The same change is passed on, so the cart ends at the picked value
                        // whenever getItemQuantity matched what the picker was measured against.
                        ShoppingCartHelper.setQuantity(item, qtyChange)
                        GoMenuUIManager.showAllBadgeView(activity)
                        itemHolder.orderQty.text = concatQuantityWithLabel(item)
                        (activity.findViewById(R.id.total_amount) as TextView)
                                .setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0))
                        notifyAdapterDataSetChanged()
                    }
                }).setNegativeButton(R.string.dialog_cancel, null)
                .create().show()
    }

    /**
     * Clears the list and appends again; option items inside option items are not expanded.
     */
    fun updateCartListDisplay(orderList: List<Item>) {
        displayList.clear()
        for (item in orderList) {
            displayList.add(item)
            for (option in item.optionList) {
                for (optItem in option.optionItemList) {
                    if (optItem.qty > 0) displayList.add(optItem)
                }
            }
        }
    }

    /**
     * Rebuilds from the whole global cart rather than the list given to the constructor, then
     * rebinds every row, which also resets the listeners that capture each item.
     */
    fun notifyAdapterDataSetChanged() {
        val list = ShoppingCartHelper.getCartList()
        updateCartListDisplay(list)
        notifyDataSetChanged()
    }
}
