/*
 * Binds a list of menu Items to RecyclerView rows and connects each dish row's add and minus
 * buttons to the shared ShoppingCartHelper cart. One adapter-wide mode picks the layout for every
 * row. Mode 0 gives dish rows with image, name, quantity and buttons; any other mode inflates soup
 * rows, which are not filled in. Pressing add runs a fixed chain of limit checks. These read
 * settings from the "goMenuConfig" and "goMenuWSClient" preferences and the cart's current and
 * ordered lines. Only then does the item go into the cart, or ComboFragment open when the item has
 * options.
 */
package com.fenletor.gomenu.fragment.additem.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.AlertBuilder
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.MoumouclubMenuAdapter
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.PointsoftWSClient
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.fragment.AdvertFragment
import com.fenletor.gomenu.fragment.ComboFragment
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

import java.io.File
import java.util.Locale

class MMCBuffetMenuAdapter constructor(val context: Context, var dataSource: ArrayList<Item>, val mFragmentActivity: FragmentActivity)
    : RecyclerView.Adapter<MMCBuffetMenuAdapter.MMCBuffetMenuViewHolder>() {

    /**
     * Log tag for the messages written when combo entries are removed through the dialog.
     */
    internal val TAG = MoumouclubMenuAdapter::class.java.simpleName

    /**
     * Shared by all rows, because getItemViewType returns it for every position: 0 means dish rows
     * and any other value means soup rows.
     */
    internal var mode: Int = 0
    internal var imageLoader: ImageLoader = ImageLoader.getInstance()

    /**
     * viewType is the adapter's mode. Each holder also gets the parent so it can record the
     * RecyclerView's size when it is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MMCBuffetMenuAdapter.MMCBuffetMenuViewHolder {
        val holder: MMCBuffetMenuAdapter.MMCBuffetMenuViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false)
                holder = DishItem(view, parent)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.soup_item, parent, false)
                holder = SoupItem(view, parent)
            }
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return mode
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Only stores the value; the new layout applies once the RecyclerView creates or rebinds
     * holders after the adapter is refreshed.
     */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    /**
     * The demo flag is read from the default preferences on every bind and passed down, where it
     * suppresses the advert screen.
     */
    override fun onBindViewHolder(holder: MMCBuffetMenuViewHolder, position: Int) {

        val item = dataSource[position] // item in position
        when (holder.itemViewType) {
            0 -> {
                val dishItem = holder as DishItem
                val mRes = mFragmentActivity.resources
                val demo = PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getBoolean(mFragmentActivity.getString(R.string.pref_demo), false)
                bindDishItemView(dishItem, item, mRes, demo)
            }
            else -> {
                val soupItem = holder as SoupItem
            }
        }
    }

    /**
     * Here dataSource is the single Item for this row, not the adapter's list, which it shadows
     * inside this method and its click listeners.
     */
    private fun bindDishItemView(dishItem: DishItem, dataSource: Item, mRes: Resources, demo: Boolean) {

        val pref = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        val serverDownloadUrl = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
                GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)
        // The traditional-Chinese image is the fallback when the device language is none of
        // Chinese, English or Japanese.
        var url: String? = dataSource.imageTC

        if (dataSource.imageExist) {
            val currentLocale = Locale.getDefault()
            val currentLanguage = currentLocale.language

            // Only the language part of the locale is compared, so every Chinese locale, whatever
            // its region, picks imageTC.
            if (currentLanguage == Locale.CHINESE.language) {
                url = dataSource.imageTC
            } else if (currentLanguage == Locale.ENGLISH.language) {
                url = dataSource.imageEN
            } else if (currentLanguage == Locale.JAPANESE.language) {
                url = dataSource.imageJP
            }

            // Check exists cache image file
            val checkPath = url!!.substring(url.indexOf("://") + "://".length)
            val file = File(checkPath)

            if (file.exists()) {
                imageLoader.displayImage(url, dishItem.itemImage)
            } else {
                imageLoader.displayImage(serverDownloadUrl + dataSource.imageUrl!!, dishItem.itemImage)
            }
        } else {
            // Items flagged as having no localized image always load from the server.
            imageLoader.displayImage(serverDownloadUrl + dataSource.imageUrl!!, dishItem.itemImage)
        }

        dishItem.itemOverlayName.text = dataSource.desc

        // The quantity shown is read from the cart, so it reflects entries already added for this
        // item.
        dishItem.itemQty.text = ShoppingCartHelper.getItemQuantity(dataSource).toString()

        // Both branches set every overlay, clickable flag and background, because a recycled
        // holder may still carry the other state from its previous item.
        if(dataSource.outOfStock){
            dishItem.itemOverlayImage.visibility = View.VISIBLE
            dishItem.itemOverlayImage.setImageDrawable(mRes.getDrawable(R.drawable.ic_soldout))

            /*
             * Set btnAdd to disable if out of stock
             */
            dishItem.itemAdd.isClickable = false
            dishItem.itemAdd.setBackgroundResource(R.drawable.btn_unavailable)

            /*
            * Set btnMinus to disable if out of stock
            */
            dishItem.itemMinus.isClickable = false
            dishItem.itemMinus.setBackgroundResource(R.drawable.btn_unavailable)

            dishItem.itemImage.isClickable = false

        } else {
            // INVISIBLE rather than GONE keeps the overlay's space in the row layout.
            dishItem.itemOverlayImage.visibility = View.INVISIBLE

            dishItem.itemAdd.isClickable = true
            dishItem.itemAdd.setBackgroundResource(R.drawable.btn_main)

            dishItem.itemMinus.isClickable = true
            dishItem.itemMinus.setBackgroundResource(R.drawable.btn_main)

            dishItem.itemImage.isClickable = true

            // Checks run in this order, and any failure shows a dialog and ends the click:
            // per-table code limit, buffet limit, per-order maximum, then amount per head. Only
            // after all of them pass is the item added.
            dishItem.itemAdd.setOnClickListener {
                Log.d("Button", "add")

                // Both limits come back as -1 when no limit is configured for this item or table.
                val limitQty = maxQtyPerTable(dataSource)
                val limitBuffetQty = maxBuffetQtyPerTable()

                if(limitQty != -1) {
                    // check sum of item with same code
                    var sum = 0
                    // Sums what is already ordered, from the order list rather than the cart. Each
                    // ordered code is used as a regex against this item's code. Example: limit 2,
                    // one already ordered and one in the cart gives 1 + 1 = 2 >= 2, so the add is
                    // refused.
                    for (item in ShoppingCartHelper.getOrderList()) {
                        if (dataSource.code!!.matches(item.code!!.toRegex())) {
                            sum += item.qty
                        }
                    }

                    if (ShoppingCartHelper.getItemQuantity(dataSource) + sum >= limitQty) {
                        val s = mRes.getString(R.string.shopping_cart_max_qty_remind)
                        val msg = String.format(s, dataSource.desc, limitQty)
                        GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg)
                        return@setOnClickListener
                    }
                }

                // Only zero-priced (buffet) items count. The loop stops as soon as the running
                // cart sum reaches the limit. Example: 3 per head × 2 people = 6, so the sixth
                // buffet unit already in the cart blocks the next one.
                if(limitBuffetQty != -1) {
                    // check sum of item with unitprice==0
                    if (dataSource.unitPrice == 0) {
                        var sum = 0
                        for (item in ShoppingCartHelper.getCartList()) {
                            if (item.unitPrice == 0) {
                                sum += item.qty
                                if(sum>=limitBuffetQty) {
                                    val s = mRes.getString(R.string.shopping_cart_max_qty_buffet_remind)
                                    val msg = String.format(s, limitBuffetQty)
                                    GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg)
                                    return@setOnClickListener
                                }
                            }
                        }
                    }
                }

                // The per-order maximum compares against this item's cart quantity alone, without
                // ordered amounts.
                if(ShoppingCartHelper.getItemQuantity(dataSource) >= dataSource.maxQtyPerOrder){
                    val s = mRes.getString(R.string.shopping_cart_max_qty_remind)
                    val msg = String.format(s, dataSource.desc, dataSource.maxQtyPerOrder)
                    GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg)
                } else {

                    //limit amount per head x number of people
                    val pref = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
                    // The number of people defaults to 1 when the web-service client has not
                    // stored one.
                    val sp = mFragmentActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
                    val limitTableHead = pref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER,
                            GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER) * sp.getInt("numOfPeople", 1)

                    // The cart total plus one unit of this item is compared against the per-head
                    // amount × people × 100, so cart amounts are on a scale 100 times the per-head
                    // setting. Example: 50 per head × 4 people = 200, limit 20000; a cart of 19000
                    // plus an item of 1500 gives 20500, which is refused.
                    val total = ShoppingCartHelper.getCartTotal() + 1 * dataSource.unitPrice
                    if(total > limitTableHead*100){
                        val s = mRes.getString(R.string.shopping_cart_max_amt_remind)
                        val msg = String.format(s, ResourcesHelper.getStrings()["currency"], limitTableHead)
                        GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg)
                        return@setOnClickListener
                    }

                    // add item to cart
                    if(ShoppingCartHelper.getItemQuantity(dataSource) >= dataSource.maxQtyPerOrder){
                        val s = mRes.getString(R.string.shopping_cart_max_qty_remind)
                        val msg = String.format(s, dataSource.desc, dataSource.maxQtyPerOrder)
                        GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg)
                    } else if (dataSource.optionList.size > 0) {
                        // Items with options are not added here. ComboFragment receives the item
                        // as a Serializable under "item" and replaces the main UI, and it is
                        // pushed on menuListBackStack so back returns to the menu.
                        val frag = ComboFragment()

                        val args = Bundle()
                        args.putSerializable("item", dataSource)
                        frag.arguments = args

                        val fragmentManager = mFragmentActivity.supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.MainActivityUI, frag, "combo")
                        fragmentTransaction.addToBackStack("menuListBackStack")
                        fragmentTransaction.commit()
                    } else {
                        // The quantity text is refreshed from the cart afterwards, and the badges
                        // are redrawn so they show the new count.
                        ShoppingCartHelper.setQuantity(dataSource, 1)

                        dishItem.itemQty.text = ShoppingCartHelper.getItemQuantity(dataSource).toString()

                        GoMenuUIManager.showAllBadgeView(mFragmentActivity)

                        // The advert opens only outside demo mode, when adverts are enabled and
                        // the skip flag is still false.
                        if(!demo && pref.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, false)
                            && !pref.getBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false)){
                            // The skip flag is written before the advert opens, so later adds skip
                            // this branch while the flag stays true.
                            pref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, true).commit()

                            val fragmentManager = mFragmentActivity.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.MainActivityUI, AdvertFragment(), "advert")
                            fragmentTransaction.addToBackStack("menuListBackStack") // go back via stack
                            fragmentTransaction.commit()
                        }
                    }
                }


            }
            // Items with options keep one cart entry per chosen combination, so minus removes
            // whole entries instead of decreasing a count.
            dishItem.itemMinus.setOnClickListener {
                Log.d("Button", "minus")
                if(dataSource.optionList.size > 0) {
                    if(ShoppingCartHelper.getItemQuantity(dataSource)==0) {
                        return@setOnClickListener
                    }

                    val items = ArrayList<String>()
                    val selections = ArrayList<Item>()
                    val removeList = ArrayList<Item>()

                    // Unlike the regex test in the add handler, cart entries are matched to this
                    // item by plain code equality; items and selections are filled in the same
                    // order so their indexes line up.
                    for(item in ShoppingCartHelper.getCartList()) {
                        if(item.code==dataSource.code) {
                            selections.add(item)
                            items.add(item.name!!)
                        }
                    }

                    // With a single matching entry it is removed without asking.
                    // notifyDataSetChanged rebinds every row so all quantity labels are read from
                    // the cart again.
                    if(selections.size == 1) {
                        ShoppingCartHelper.removeItem(selections[0])
                        GoMenuUIManager.showAllBadgeView(mFragmentActivity)

                        notifyDataSetChanged()
                    } else {
                        // The checkbox listener adds or removes selections[which] in removeList.
                        // The neutral button removes every matching entry, the positive button
                        // removes only the checked ones, and the negative button just closes the
                        // dialog.
                        val builder = AlertBuilder(mFragmentActivity)
                        builder
                                .setTitle(String.format(mFragmentActivity.resources.getString(R.string.remove_combo_title), dataSource.desc))
                                .setMultiChoiceItems(items.toTypedArray(), null, DialogInterface.OnMultiChoiceClickListener { dialog, which, isChecked ->
                                    if (isChecked) {
                                        removeList.add(selections[which])
                                    } else if (removeList.contains(selections[which])) {
                                        removeList.remove(selections[which])
                                    }
                                })
                                .setNeutralButton(R.string.remove_combo_remove_all, DialogInterface.OnClickListener { dialog, which ->
                                    for(item in selections) {
                                        Log.d(TAG, "remove ${item.name!!}")
                                        ShoppingCartHelper.removeItem(item)
                                    }
                                    GoMenuUIManager.showAllBadgeView(mFragmentActivity)

                                    notifyDataSetChanged()
                                })
                                .setPositiveButton(R.string.remove_combo_remove_selected, DialogInterface.OnClickListener { dialog, which ->
                                    for(item in removeList) {
                                        Log.d(TAG, "remove ${item.name!!}")
                                        ShoppingCartHelper.removeItem(item)
                                    }
                                    GoMenuUIManager.showAllBadgeView(mFragmentActivity)

                                    notifyDataSetChanged()
                                })
                                .setNegativeButton(R.string.remove_combo_back, null)
                        builder.create().show()
                    }
                } else {
                    // Plain items change quantity by -1, the same call the add path makes with 1,
                    // and the label is refreshed from the cart.
                    ShoppingCartHelper.setQuantity(dataSource, -1)
                    dishItem.itemQty.text = ShoppingCartHelper.getItemQuantity(dataSource).toString()
                    GoMenuUIManager.showAllBadgeView(mFragmentActivity)
                }
            }
        }
    }

    /**
     * Reads a comma-separated "CODE:QTY" filter and returns the quantity of the first entry whose
     * upper-cased code equals the item's code, or -1. Example: "A01:2,b02:5" gives 5 for code
     * "B02", and "b02" never matches. Each entry needs a ":" and a numeric quantity, or the
     * indexing or parseInt throws.
     */
    private fun maxQtyPerTable(item: Item): Int {
        val sp = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        val content = sp.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER, GoMenuConfig.DEF_MAX_QTY_PER_ORDER_ITEM_FILTER)
        val filters = content!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // An empty setting splits to a single empty string, which the empty regex matches, so
        // there is no limit.
        if(filters.isEmpty() || filters[0].matches("".toRegex()))
            return -1

        for(filter in filters) {
            val code = filter.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].uppercase(Locale.getDefault())
            val limitQty = filter.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            if(item.code==code)
                return Integer.parseInt(limitQty)
        }

        return  -1
    }

    /**
     * The per-head buffet quantity times the number of people, e.g. 3 × 4 = 12; with no stored
     * count the setting itself is the limit.
     */
    private fun maxBuffetQtyPerTable(): Int {
        val pref = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        val sp = mFragmentActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE)
        val limitBuffetQty = pref.getInt(GoMenuConfig.PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER,
                GoMenuConfig.DEF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER) * sp.getInt("numOfPeople", 1)

        return limitBuffetQty
    }

    private fun bindSoupItemView(soupItem: SoupItem, dataSource: Item, mRes: Resources) {}

    /**
     * Common base so both row types fit the adapter's single holder type parameter and
     * onBindViewHolder can cast by view type.
     */
    open class MMCBuffetMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds the dish row's views, looked up once so binding does not search the layout again.
     */
    class DishItem(itemView: View, parent: ViewGroup) : MMCBuffetMenuViewHolder(itemView) {
        var itemAdd: Button
        var itemMinus: Button
        var itemImage: ImageView
        var itemOverlayImage: ImageView
        var itemQty: TextView
        var itemOverlayName: TextView

        var columnWidth: Int = 0
        var columnHeight: Int = 0
        var finalWeight: Int = 0
        var finalHeight: Int = 0

        init {
            this.itemAdd = itemView.findViewById<View>(R.id.item_add_button) as Button
            this.itemMinus = itemView.findViewById<View>(R.id.item_minus_button) as Button
            this.itemImage = itemView.findViewById<View>(R.id.itemImage) as ImageView
            this.itemOverlayImage = itemView.findViewById<View>(R.id.itemOverlayImage) as ImageView
            this.itemQty = itemView.findViewById<View>(R.id.itemQty) as TextView
            this.itemOverlayName = itemView.findViewById<View>(R.id.itemOverlayName) as TextView

            // Read when the holder is created, so these hold the RecyclerView's size at that
            // moment; finalWeight holds the width.
            this.finalHeight = parent.height
            this.finalWeight = parent.width
        }
    }

    /**
     * Holds the soup row's views; itemName is found through the itemOverlayName id in soup_item.
     */
    class SoupItem(itemView: View, parent: ViewGroup) : MMCBuffetMenuViewHolder(itemView) {
        var itemLayout: RelativeLayout
        var itemImage: ImageView
        var itemName: TextView

        var columnWidth: Int = 0
        var columnHeight: Int = 0
        var finalWeight: Int = 0
        var finalHeight: Int = 0

        init {
            this.itemLayout = itemView.findViewById<View>(R.id.itemLayout) as RelativeLayout
            this.itemImage = itemView.findViewById<View>(R.id.itemImage) as ImageView
            this.itemName = itemView.findViewById<View>(R.id.itemOverlayName) as TextView

            this.finalHeight = parent.height
            this.finalWeight = parent.width
        }
    }

}
