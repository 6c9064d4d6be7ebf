/*
 * Binds one category's items into RecyclerView rows, each showing a localized image, name, price
 * and the quantity held in the shared ShoppingCartHelper cart. The add button and the image tap
 * share one listener. It runs preference-driven limit checks in a fixed order, stops with a dialog
 * at the first limit reached, and then either opens ComboFragment or adds one unit. The minus
 * button removes one unit, or for combo items lets the user pick which matching cart entries to
 * drop. Sold-out items, and every item in an unavailable category, get an overlay and unclickable
 * buttons.
 */
package com.fenletor.gomenu.adapter

import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.AlertBuilder
import com.fenletor.gomenu.BuildConfig
import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.core.Utils
import com.fenletor.gomenu.fragment.AdvertFragment
import com.fenletor.gomenu.fragment.ComboFragment
import com.fenletor.gomenu.shoppingcart.Category
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

import java.io.File
import java.util.ArrayList
import java.util.Locale

class MenuAdapter(
        val activity: FragmentActivity
        , val itemList: List<Item>
        , val category: Category
) : RecyclerView.Adapter<MenuAdapter.MenuItemHolder>() {

    val imageLoader = ImageLoader.getInstance()
    /**
     * These preferences are read on every bind and click rather than cached, so a changed limit
     * applies without recreating the adapter.
     */
    val confPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
    /**
     * Only "numOfPeople" is read from this file, defaulting to 1, and it scales the per-head
     * limits.
     */
    val psPref = activity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
    /**
     * Read once at construction. When true, the advert screen is never opened after an add.
     */
    val demo: Boolean = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_demo), false)

    /**
     * Type 1 is the narrower-image layout. For "PNP", categories with icon 3 or above use it only
     * at position 0, and lower icons use it for every row. With this build's product flavour,
     * goMenuUCR, every row is type 0.
     */
    override fun getItemViewType(position: Int): Int {
        // app flavour, fixed at build time
        return when (BuildConfig.FLAVOR_product) {
            "PNP" -> when (category.icon) {
                in 3..Int.MAX_VALUE -> if (position == 0) 1 else 0
                else -> 1
            }
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.menu_item, parent, false)
        // For type 1 the layout guideline moves to 30% of the row. The inflated root must be a
        // ConstraintLayout, or the cast throws.
        if (viewType == 1) {
            val constraintParent = view as ConstraintLayout
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintParent)

            constraintSet.setGuidelinePercent(R.id.guideline, 0.3f)
            constraintParent.setConstraintSet(constraintSet)
        }
        // The layout params are replaced for both view types, making the row wrap its width and
        // fill the parent's height.
        view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        return MenuItemHolder(view, parent)
    }

    /**
     * Views are recycled, so every branch below resets clickability, backgrounds and the overlay.
     * This keeps a row that showed a sold-out item from carrying that state into an available one.
     */
    override fun onBindViewHolder(holder: MenuItemHolder, position: Int) {
        val item = itemList[position]

        // This is the server prefix for item.imageUrl. It is used when there are no local images
        // or the localized file is missing.
        val url = confPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)
        if (item.imageExist) {
            // Any language other than English or Japanese falls back to the Chinese image, unlike
            // the description click handler, which ignores other languages.
            val imageLanguage = when (Locale.getDefault().language) {
                Locale.ENGLISH.language -> item.imageEN!!
                Locale.JAPANESE.language -> item.imageJP!!
                else -> item.imageTC!!
            }
            if (File(imageLanguage.substring(imageLanguage.indexOf("://") + "://".length)).exists()) {
                imageLoader.displayImage(imageLanguage, holder.itemImage)
            } else {
                imageLoader.displayImage(url!! + item.imageUrl!!, holder.itemImage)
            }
        } else {
            imageLoader.displayImage(url!! + item.imageUrl!!, holder.itemImage)
        }
        holder.itemOverlayName.text = item.desc
        holder.itemQty.text = ShoppingCartHelper.getItemQuantity(item).toString()
        // unitPrice is held in hundredths, so 4550 is formatted as 45.50 in the current currency
        // format.
        holder.itemPrice.text = Utils.getCurrencyFormat().format(item.unitPrice.toDouble()/100)


        if (category.specialOffer) {
            holder.itemPriceLabel.text = ResourcesHelper.getStrings().get("shopping_cart_special_offer_price")
        } else {
            holder.itemPriceLabel.text = ResourcesHelper.getStrings().get("shopping_cart_price")
        }

        // Rows are enabled only when the item is in stock and its whole category is available.
        if (!item.outOfStock && category.available) {
            holder.itemOverlayImage.visibility = View.INVISIBLE
            holder.itemAdd.isClickable = true
            holder.itemMinus.isClickable = true

            // Button styling depends on the build flavour. An unknown flavour clears the
            // background with resource 0.
            when(BuildConfig.FLAVOR_product) {
                "goMenuKiosk" -> {
                    holder.itemAdd.setBackgroundResource(R.drawable.btn_qty)
                    holder.itemMinus.setBackgroundResource(R.drawable.btn_qty)
                }
                "PNP" -> {
                    holder.itemAdd.setBackgroundResource(R.drawable.pnp_btn_item_increment)
                    holder.itemMinus.setBackgroundResource(R.drawable.pnp_btn_item_decrement)
                }
                "goMenuPreOrder" -> {
                    holder.itemAdd.setBackgroundResource(R.drawable.btn_main)
                    holder.itemMinus.setBackgroundResource(R.drawable.btn_main)
                }
                "goMenuUCR" -> {
                    holder.itemAdd.setBackgroundResource(R.drawable.btn_main)
                    holder.itemMinus.setBackgroundResource(R.drawable.btn_main)
                }
                else -> {
                    holder.itemAdd.setBackgroundResource(0)
                    holder.itemMinus.setBackgroundResource(0)
                }
            }

            holder.itemImage.isClickable = true

            // Each check below shows a dialog and returns without touching the cart. The order
            // matters because only the first limit reached is reported.
            val add = View.OnClickListener {
                // A result of -1 means the item code has no entry in the per-item filter.
                val maxQtyForItem = maxQtyPerTable(item)
                if (maxQtyForItem != -1 && ShoppingCartHelper.getItemQuantity(item) >= maxQtyForItem) {
                    val message = activity.getResources().getString(R.string.shopping_cart_max_qty_remind).format(item.desc, maxQtyForItem)
                    GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                    return@OnClickListener
                }
                val maxQtyPerTableForBuffet = maxBuffetQtyPerTable()
                // This applies only when the tapped item is free (price 0). Free cart entries are
                // summed, and the check stops as soon as the sum reaches the limit. For example, a
                // limit of 10 with free entries of qty 6 and 4 blocks the add.
                if (maxQtyPerTableForBuffet != -1 && item.unitPrice == 0) {
                    var buffetCount = 0
                    for (cartItem in ShoppingCartHelper.getCartList()) {
                        if (cartItem.unitPrice == 0) {
                            buffetCount += cartItem.qty
                            if (buffetCount >= maxQtyPerTableForBuffet) {
                                val message = activity.getResources().getString(R.string.shopping_cart_max_qty_buffet_remind).format(maxQtyPerTableForBuffet)
                                GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                                return@OnClickListener
                            }
                        }
                    }
                }

                // This is the item's own per-order cap, compared with the quantity of this item
                // already in the cart.
                if (ShoppingCartHelper.getItemQuantity(item) >= item.maxQtyPerOrder) {
                    val message = activity.getResources().getString(R.string.shopping_cart_max_qty_remind).format(item.desc, item.maxQtyPerOrder)
                    GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                    return@OnClickListener
                }

                // A value of -1 turns off the cap on the total quantity in the cart.
                val maxTotalQtyPerOrder = confPref.getInt(GoMenuConfig.PREF_MAX_TOTAL_QTY_PER_ORDER, GoMenuConfig.DEF_MAX_TOTAL_QTY_PER_ORDER)
                if (maxTotalQtyPerOrder != -1) {
                    if (ShoppingCartHelper.getCartQuantity() >= maxTotalQtyPerOrder) {
                        val message = activity.getResources().getString(R.string.shopping_cart_max_total_qty_remind).format(maxTotalQtyPerOrder)
                        GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                        return@OnClickListener
                    }
                }

                // The per-head amount is in whole currency units and is multiplied by the number
                // of people, then by 100 to compare with the cart total in hundredths. For
                // example, 300 × 2 people gives 600, a limit of 60000, and a cart of 59800 plus an
                // item of 500 is refused. No -1 sentinel is checked here.
                val maxAmountPerHeadPerOrder = confPref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER) * psPref.getInt("numOfPeople", 1)
                if (ShoppingCartHelper.getCartTotal() + item.unitPrice * 1 > maxAmountPerHeadPerOrder * 100) {
                    val message = activity.getResources().getString(R.string.shopping_cart_max_amt_remind).format(ResourcesHelper.getStrings().get("currency"), maxAmountPerHeadPerOrder)
                    GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                    return@OnClickListener
                }

                if (ShoppingCartHelper.getItemQuantity(item) >= item.maxQtyPerOrder) {
                    val message = activity.getResources().getString(R.string.shopping_cart_max_qty_remind).format(item.desc, item.maxQtyPerOrder)
                    GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                    return@OnClickListener
                }

                // The wait limit counts only cart items flagged waitLimit and applies only when
                // the tapped item has that flag.
                val waitLimitQuantity = confPref.getInt(GoMenuConfig.PREF_WAIT_LIMIT, GoMenuConfig.DEF_WAIT_LIMIT)
                if (item.waitLimit && ShoppingCartHelper.getWaitLimitQuantity() >= waitLimitQuantity) {
                    val message = activity.getResources().getString(R.string.shopping_cart_max_wait_qty_remind).format(waitLimitQuantity)
                    GoMenuUIManager.openDialog(activity, R.string.dialog_title, message)
                    return@OnClickListener
                }

                // Items with options are passed serialized under "item" to ComboFragment, and the
                // cart is not changed here. The "menuListBackStack" entry lets Back return to this
                // list.
                if (item.optionList.size > 0) {
                    val args = Bundle()
                    args.putSerializable("item", item)
                    val fragment = ComboFragment()
                    fragment.arguments = args

                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.MainActivityUI, fragment, "combo")
                    transaction.addToBackStack("menuListBackStack")
                    transaction.commit()
                } else {
                    // Only this row's quantity text is refreshed, while the badges are redrawn to
                    // show the new cart state.
                    ShoppingCartHelper.setQuantity(item, 1)
                    holder.itemQty.text = ShoppingCartHelper.getItemQuantity(item).toString()
                    GoMenuUIManager.showAllBadgeView(activity)

                    // The skip flag is written synchronously with commit() before the advert
                    // opens. Later adds therefore skip the advert for as long as the flag stays
                    // true.
                    if (!demo && confPref.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, false) && !confPref.getBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false)) {
                        confPref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, true).commit()

                        val transaction = activity.supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.MainActivityUI, AdvertFragment(), "advert")
                        transaction.addToBackStack("menuListBackStack")
                        transaction.commit()
                    }
                }
            }
            holder.itemAdd.setOnClickListener(add)
            holder.itemMinus.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Log.d("Button", "minus")
                    // Combo items can appear in the cart as several entries sharing one code, so
                    // the user chooses which entries to remove.
                    if (category.isCombo && item.optionList.size > 0) {
                        if (ShoppingCartHelper.getItemQuantity(item) == 0) {
                            return
                        }

                        val selectedCombos: ArrayList<Item> = ArrayList()
                        val comboNames: ArrayList<String> = ArrayList()
                        val comboTuple: ArrayList<Item> = ArrayList()

                        // comboTuple and comboNames are filled in the same order, so a dialog
                        // index picks the matching cart entry.
                        for (i in ShoppingCartHelper.getCartList()) {
                            if (item.code == i.code) {
                                comboTuple.add(i)
                                comboNames.add(i.name!!)
                            }
                        }

                        // A single matching entry is removed without asking. notifyDataSetChanged
                        // then rebinds every row so the quantities shown stay correct.
                        if (comboTuple.size == 1) {
                            ShoppingCartHelper.removeItem(comboTuple[0])
                            GoMenuUIManager.showAllBadgeView(activity)
                            notifyDataSetChanged()
                            return
                        }

                        // The dialog starts with nothing ticked (null). Neutral removes every
                        // matching entry, positive removes only the ticked ones, and negative
                        // closes it without changes.
                        AlertBuilder(activity)
                                .setTitle( activity.getResources().getString(R.string.remove_combo_title).format(item.desc))
                                .setMultiChoiceItems(comboNames.toTypedArray(), null, object : DialogInterface.OnMultiChoiceClickListener {
                                    override fun onClick(dialog: DialogInterface?, option: Int, selected: Boolean) {
                                        // Unticking removes the entry from selectedCombos, so only
                                        // entries still ticked when positive is pressed are
                                        // removed.
                                        if (selected) {
                                            selectedCombos.add(comboTuple[option])
                                        } else {
                                            if (selectedCombos.contains(comboTuple[option])) {
                                                selectedCombos.remove(comboTuple[option])
                                            }
                                        }
                                    }
                                })
                                .setNeutralButton(R.string.remove_combo_remove_all, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, p1: Int) {
                                        for (i in comboTuple) {
                                            ShoppingCartHelper.removeItem(i)
                                        }
                                        GoMenuUIManager.showAllBadgeView(activity)
                                        notifyDataSetChanged()
                                    }
                                })
                                .setPositiveButton(R.string.remove_combo_remove_selected, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, p1: Int) {
                                        for (i in selectedCombos) {
                                            ShoppingCartHelper.removeItem(i)
                                        }
                                        GoMenuUIManager.showAllBadgeView(activity)
                                        notifyDataSetChanged()
                                    }
                                })
                                .setNegativeButton(R.string.remove_combo_back, null)
                                .create()
                                .show()
                    } else {
                        // Items that are not combo items are reduced by one unit, and only this
                        // row's quantity text is updated.
                        ShoppingCartHelper.setQuantity(item, -1)
                        holder.itemQty.text = ShoppingCartHelper.getItemQuantity(item).toString()
                        GoMenuUIManager.showAllBadgeView(activity)
                    }
                }
            })
            // Tapping the image goes through the same checks as the add button.
            holder.itemImage.setOnClickListener(add)
        } else {
            // The buttons are made unclickable and not just restyled, because a recycled row can
            // still hold listeners from an earlier bind.
            holder.itemOverlayImage.visibility = View.VISIBLE
            holder.itemOverlayImage.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_soldout))
            holder.itemAdd.isClickable = false
            holder.itemMinus.isClickable = false
            holder.itemImage.isClickable = false
            holder.itemAdd.setBackgroundResource(R.drawable.btn_unavailable)
            holder.itemMinus.setBackgroundResource(R.drawable.btn_unavailable)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The filter is "CODE:max" pairs separated by commas, e.g. "a01:2,b02:5". Codes are uppercased
     * before the comparison, so item "B02" gets 5, and the first match wins. An empty setting or
     * no match returns -1. A pair without ":" or with a non-numeric max throws.
     */
    private fun maxQtyPerTable(item: Item): Int {
        val ss = confPref.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER, GoMenuConfig.DEF_MAX_QTY_PER_ORDER_ITEM_FILTER).split(",")
        var k = ""
        var v= ""
        if (ss[0] != "") {
            ss.forEach{
                k = it.split(":")[0].uppercase()
                v = it.split(":")[1]
                if (item.code == k) {
                    return v.toInt()
                }
            }
        }
        return -1
    }

    /**
     * Returns the buffet limit per head multiplied by the number of people, e.g. 5 × 3 = 15.
     */
    private fun maxBuffetQtyPerTable(): Int {
        return confPref.getInt(GoMenuConfig.PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER) * psPref.getInt("numOfPeople", 1)
    }

    /**
     * Each child view is looked up once here, so binding does not repeat findViewById for every
     * row.
     */
    class MenuItemHolder(viewItem: View, parent: ViewGroup) : RecyclerView.ViewHolder(viewItem) {
        val itemAdd: Button = viewItem.findViewById(R.id.item_add_button) as Button
        val itemMinus: Button = viewItem.findViewById(R.id.item_minus_button) as Button
        val itemImage: ImageView = viewItem.findViewById(R.id.itemImage) as ImageView
        val itemOverlayImage: ImageView = viewItem.findViewById(R.id.itemOverlayImage) as ImageView
        val itemPrice: TextView = viewItem.findViewById(R.id.itemPrice) as TextView
        val itemPriceLabel: TextView = viewItem.findViewById(R.id.itemPriceLabel) as TextView
        val itemQty: TextView = viewItem.findViewById(R.id.itemQty) as TextView
        val itemOverlayName: TextView = viewItem.findViewById(R.id.itemOverlayName) as TextView
    }
}
