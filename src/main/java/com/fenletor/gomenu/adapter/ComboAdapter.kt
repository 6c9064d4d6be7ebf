/*
 * Lets the user pick item quantities within one Option, such as a combo choice, whose total may
 * not exceed option.maxQty. Click listeners built in onBindViewHolder change item qty and disable
 * flags directly on the shared Option. They then call the weakly held listener: onFinish when the
 * total reaches maxQty, and onOptionItemQtyChanged otherwise. Button visibility, overlays and
 * listeners are set only while binding, so they match the new quantities once rows are bound
 * again. Images are chosen the same way as for categories.
 */
package com.fenletor.gomenu.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.BuildConfig
import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.Utils
import com.fenletor.gomenu.shoppingcart.Option

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class ComboAdapter (val activity: Activity, option: Option, listener: OnOptionChangeListener) : RecyclerView.Adapter<ComboAdapter.OptionViewHolder>() {

    interface OnOptionChangeListener {
        fun onOptionItemQtyChanged()
        fun onFinish()
    }

    /**
     * Mutable, so it can be swapped for another option; the item count and every bind read
     * whichever option is current.
     */
    var option: Option = option
    val imageLoader = ImageLoader.getInstance()

    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, the ?.
     * calls below do nothing.
     */
    val listener: WeakReference<OnOptionChangeListener> = WeakReference(listener)

    /**
     * Total quantity across all items in the option.
     */
    val selectedQty: Int
        get() {
            // Recomputed on each read by summing item quantities, e.g. items with 1, 0 and 2 give
            // 3.
            var result = 0
            for (optionItem in option.optionItemList)
                result += optionItem.qty
            return result
        }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): OptionViewHolder {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.menu_item, parent, false)
        return OptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {

        val curOptionItem = option.optionItemList[position]
        val addClickListener: View.OnClickListener = object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Adding is clamped at maxQty, so an item already at the limit stays there.
                curOptionItem.qty = if (curOptionItem.qty + 1 > option.maxQty) option.maxQty else curOptionItem.qty + 1
                // Reaching the limit disables every item still at zero, leaving only the chosen
                // ones, and then signals onFinish. For example, with maxQty 2, A at 1 and B
                // tapped, the total becomes 2, C is disabled and onFinish fires.
                if (selectedQty >= option.maxQty) {
                    option.optionItemList.forEach {
                        if (it.qty == 0)
                            it.disable = true
                    }
                    listener.get()?.onFinish()
                } else {
                    listener.get()?.onOptionItemQtyChanged()
                }
            }
        }
        val minusClickListener = object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Quantity never goes below zero.
                curOptionItem.qty = if (curOptionItem.qty - 1 < 0) 0 else curOptionItem.qty - 1
                // Once the total drops below the limit, every item is re-enabled, including any
                // disabled earlier. The listener is told of the change in either case.
                if (selectedQty < option.maxQty) {
                    option.optionItemList.forEach {
                        it.disable = false
                    }
                }
                listener.get()?.onOptionItemQtyChanged()
            }
        }

        // Preferences are read on every bind to get the image server prefix.
        val confPref = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        val serverUrl = confPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)

        if (curOptionItem.imageExist) {
            var imageUrl = when (Locale.getDefault().language) {
                Locale.ENGLISH.language -> curOptionItem.imageEN!!
                Locale.JAPANESE.language -> curOptionItem.imageJP!!
                else -> curOptionItem.imageTC!!
            }
            val localPath = imageUrl.substring(imageUrl.indexOf("://") + "://".length)
            val imageFile = File(localPath)
            if (imageFile.exists())
                imageLoader.displayImage(imageUrl, holder.optionImage)
            else {
                imageUrl = serverUrl + curOptionItem.imageUrl
                imageLoader.displayImage(imageUrl, holder.optionImage)
            }
        } else {
            val imageUrl = serverUrl + curOptionItem.imageUrl
            imageLoader.displayImage(imageUrl, holder.optionImage)
        }

        holder.optionName.setText(curOptionItem.desc)

        // The build's product flavor picks the add/minus button backgrounds; unlisted flavors get
        // resource 0, which clears the background.
        when (BuildConfig.FLAVOR_product) {
            "goMenuKiosk" -> {
                holder.optionBtnAdd.setBackgroundResource(R.drawable.btn_qty)
                holder.optionBtnMinus.setBackgroundResource(R.drawable.btn_qty)
            }
            "goMenuUCR" -> {
                holder.optionBtnAdd.setBackgroundResource(R.drawable.btn_main)
                holder.optionBtnMinus.setBackgroundResource(R.drawable.btn_main)
            }
            "goMenuPreOrder" -> {
                holder.optionBtnAdd.setBackgroundResource(R.drawable.btn_main)
                holder.optionBtnMinus.setBackgroundResource(R.drawable.btn_main)
            }
            "PNP" -> {
                holder.optionBtnAdd.setBackgroundResource(R.drawable.pnp_btn_item_increment)
                holder.optionBtnMinus.setBackgroundResource(R.drawable.pnp_btn_item_decrement)
            }
            else -> {
                holder.optionBtnAdd.setBackgroundResource(0)
                holder.optionBtnMinus.setBackgroundResource(0)
            }
        }


        // Out of stock takes priority: it shows the sold-out overlay and removes all controls. A
        // disabled item loses its controls without an overlay.
        if (curOptionItem.outOfStock) {

            holder.optionOverlayImage.visibility = View.VISIBLE
            holder.optionOverlayImage.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_soldout))

            holder.optionImage.setOnClickListener(null)
            holder.optionBtnAdd.visibility = View.INVISIBLE
            holder.optionBtnAdd.setOnClickListener(null)
            holder.optionBtnMinus.visibility = View.INVISIBLE
            holder.optionBtnMinus.setOnClickListener(null)

        } else if (curOptionItem.disable) {

            holder.optionOverlayImage.visibility = View.INVISIBLE
            holder.optionImage.setOnClickListener(null)
            holder.optionBtnAdd.visibility = View.INVISIBLE
            holder.optionBtnAdd.setOnClickListener(null)
            holder.optionBtnMinus.visibility = View.INVISIBLE
            holder.optionBtnMinus.setOnClickListener(null)

        } else {

            holder.optionOverlayImage.visibility = View.INVISIBLE
            // Add is offered only while the total is below the limit and this item is at zero, so
            // these buttons raise an item from 0 to at most 1.
            if (selectedQty >= option.maxQty) {
                holder.optionBtnAdd.setOnClickListener(null)
                holder.optionBtnAdd.visibility = View.INVISIBLE
                holder.optionImage.setOnClickListener(null)

            } else if (curOptionItem.qty >= 1) {
                holder.optionBtnAdd.setOnClickListener(null)
                holder.optionBtnAdd.visibility = View.INVISIBLE
                holder.optionImage.setOnClickListener(null)

            } else {
                holder.optionImage.setOnClickListener(addClickListener)
                holder.optionBtnAdd.setOnClickListener(addClickListener)
                holder.optionBtnAdd.visibility = View.VISIBLE
            }

            // Minus stays available whenever the item has a quantity, even at the limit, so the
            // user can free a slot.
            if (curOptionItem.qty > 0) {
                holder.optionBtnMinus.setOnClickListener(minusClickListener)
                holder.optionBtnMinus.visibility = View.VISIBLE
            } else {
                holder.optionBtnMinus.setOnClickListener(null)
                holder.optionBtnMinus.visibility = View.INVISIBLE
            }

        }
        // unitPrice is in hundredths: 150 is shown as "+" followed by the currency format of 1.5,
        // and a price of zero shows nothing.
        holder.optionPrice.setText(if (curOptionItem.unitPrice==0) "" else "+" +Utils.getCurrencyFormat().format(curOptionItem.unitPrice.toDouble() / 100))
        holder.optionQty.setText(curOptionItem.qty.toString())
    }

    override fun getItemCount(): Int {
        return option.optionItemList.size
    }

    /**
     * Looks up each row's views once, when the holder is created.
     */
    class OptionViewHolder (viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        val optionImage = viewItem.findViewById(R.id.itemImage) as ImageView
        val optionOverlayImage = viewItem.findViewById(R.id.itemOverlayImage) as ImageView
        val optionName = viewItem.findViewById(R.id.itemOverlayName) as TextView
        val optionQty = viewItem.findViewById(R.id.itemQty) as TextView
        val optionPrice = viewItem.findViewById(R.id.itemPrice) as TextView
        val optionBtnAdd = viewItem.findViewById(R.id.item_add_button) as Button
        val optionBtnMinus = viewItem.findViewById(R.id.item_minus_button) as Button
    }
}
