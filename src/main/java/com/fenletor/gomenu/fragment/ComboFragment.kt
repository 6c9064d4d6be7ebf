/*
 * Shows a combo item's picture, name and price, builds one button per option, and lets the user
 * pick option items in a four-column grid that shows one option at a time. The item comes from the
 * arguments and is edited as a deep copy, so the original stays as it was until OK hands both to
 * the shopping cart helper. Switching options goes through updateDataSource. It diffs the shown
 * option against the new one, keeps a deep-copied snapshot in backup, and pushes the changes into
 * the shared ComboAdapter. In follow mode only options with a missing entry get buttons, and
 * selectedIndex counts those buttons, not positions in optionList.
 */
package com.fenletor.gomenu.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.ComboAdapter
import com.fenletor.gomenu.adapter.diff.OptionDiffCallback
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.ResourcesHelper
import com.fenletor.gomenu.core.Utils
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.Option
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

import java.io.File
import java.util.Locale

class ComboFragment : Fragment(), ComboAdapter.OnOptionChangeListener {

    /**
     * Created once, for the first option that gets a button, and kept when the view is rebuilt;
     * every option switch reuses it by replacing its option.
     */
    lateinit var comboAdapter: ComboAdapter
    private lateinit var comboNameTextView: TextView
    private lateinit var comboImageView: ImageView
    private lateinit var comboPriceTextView: TextView
    /**
     * Deep copy of the option last pushed into the adapter; updateOptionItemQty diffs it against
     * the adapter's current option to find what changed since.
     */
    private lateinit var backup: Option
    /**
     * Number of option buttons built; it also bounds the ids 10000 until 10000+optionCount that
     * updateOptionButtonsUI looks up.
     */
    private var optionCount: Int = 0
    /**
     * Zero-based position among the built buttons, not an index into curItem.optionList.
     */
    private var selectedIndex: Int = 0
    val imageLoader = ImageLoader.getInstance()

    /**
     * Deep copy of the argument item; all selections are made on it, leaving oldItem as it was.
     */
    private val curItem: Item by lazy {
        (arguments!!.getSerializable("item") as Item).deepCopy() as Item
    }

    private val oldItem: Item by lazy {
        arguments!!.getSerializable("item") as Item
    }

    private val isEdit: Boolean by lazy {
        arguments!!.getBoolean("isEdit")
    }

    private val isFollow: Boolean by lazy {
        arguments!!.getBoolean("isFollow")
    }

    /**
     * One slot per option; a non-null slot at position i means option i is missing and, in follow
     * mode, gets a button. Filled in onCreateView.
     */
    private val missingItemArray: Array<Option?> by lazy {
        arrayOfNulls<Option>(curItem.optionList.size)
    }

    /**
     * Next id to give an option button; buttons get consecutive ids from 10000.
     */
    private var viewID: Int = 10000

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        GoMenuUIManager.hideMenuInFragment(activity)

        // Restores each option's missing entry and its index from the "missingOption$i" and
        // "index$i" arguments.
        for (i in 0 until curItem.optionList.size) {
            missingItemArray[i] = arguments!!.getSerializable("missingOption$i") as Option?
            curItem.optionList.get(i).index = arguments!!.getInt("index$i")
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_combo, container, false)

        comboNameTextView = view.findViewById<TextView>(R.id.itemOverlayName)
        comboImageView = view.findViewById<ImageView>(R.id.itemImage)
        comboPriceTextView = view.findViewById<TextView>(R.id.itemPrice)
        val sharedPref =
            activity!!.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)!!
        val download_url = sharedPref.getString(
            GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
            GoMenuConfig.DEF_SERVER_DOWNLOAD_URL
        )

        if (curItem.imageExist) {

            val lang = Locale.getDefault().language
            val img = when (lang) {
                Locale.ENGLISH.language -> curItem.imageEN!!
                Locale.JAPANESE.language -> curItem.imageJP!!
                else -> curItem.imageTC!!
            }
            // Show the local image when its file exists, otherwise load it from the server
            val len = "://".length
            val url = img.substring(img.indexOf("://") + len)
            if (File(url).exists()) {
                imageLoader.displayImage(img, comboImageView)
            } else {
                imageLoader.displayImage(download_url + curItem.imageUrl, comboImageView)
            }
        } else {
            imageLoader.displayImage(download_url + curItem.imageUrl, comboImageView)
        }

        comboNameTextView.text = curItem.desc
        // unitPrice is held in hundredths, so 1250 is shown as 12.50 in the currency format.
        comboPriceTextView.text = Utils.getCurrencyFormat().format(curItem.unitPrice.toDouble()/100)

        val itemPriceLabel = view.findViewById<TextView>(R.id.itemPriceLabel)
        itemPriceLabel.text = ResourcesHelper.getStrings()["shopping_cart_price"]

        // Ids and the button count restart each time the view is built, matching the lookup in
        // updateOptionButtonsUI.
        viewID = 10000
        optionCount = 0
        val options_bar = view.findViewById<LinearLayout>(R.id.options_bar)
        var optionIndex = 1
        for (i in 0 until curItem.optionList.size) {
            // Create a button for each option
            var option = curItem.optionList.get(i)

            // Outside follow mode every option gets a button; in follow mode only options with a
            // missing entry do.
            if (!isFollow || (isFollow && missingItemArray[i] != null)) {
                val btn = Button(activity!!)
                btn.id = viewID
                val res = getString(R.string.combo_option)
                val text = String.format(res, optionIndex)
                btn.text = text
                btn.setTextColor(ContextCompat.getColor(context!!, R.color.colorOptionButtonText))
                btn.setBackgroundResource(R.color.category_background)
                btn.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.menu_footer_button_text_size)
                )
                viewID++
                val height =
                    resources.getDimensionPixelSize(R.dimen.options_bar_button_height)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    height
                )
                params.setMargins(3, 0, 3, 3)
                btn.layoutParams = params

                // Captures this button's zero-based display position for the click handler, since
                // optionIndex keeps growing.
                var index = optionIndex - 1
                btn.setOnClickListener {
                    setOptionCombo(option)
                    selectedIndex = index
                    updateOptionButtonsUI()
                }

                options_bar.addView(btn)

                // Only the first button's option initialises the adapter and the backup snapshot,
                // so it is the option shown first.
                if (!this::comboAdapter.isInitialized) {
                    comboAdapter = ComboAdapter(activity!!, option, this)
                    backup = option.deepCopy() as Option
                }
                optionIndex++
                optionCount++
            }
        }

        view.findViewById<View>(R.id.activity_back).setOnClickListener {
            // Puts each missing option back into the original item at its position before leaving,
            // without saving curItem.
            for (j in 0 until missingItemArray.size) {
                if (missingItemArray.get(j) != null) {
                    oldItem.optionList[j] = missingItemArray.get(j)!!
                }
            }
            fragmentManager!!.popBackStack()
        }

        view.findViewById<View>(R.id.activity_ok).setOnClickListener {
            var i = 1;
            // i is the 1-based position in the full option list, used in the error message.
            for (option in curItem.optionList) {
                if (option.minQty > 0) {
                    var selected = 0
                    for (oi in option.optionItemList) {
                        selected += oi.qty
                    }
                    // Example: minQty 2 with item quantities 1 and 0 gives selected 1, so the
                    // error dialog shows and nothing is saved.
                    if (selected < option.minQty) {
                        var res = String.format(getString(R.string.combo_option_not_selected),i, option.minQty)
                        GoMenuUIManager.openErrorDialog(activity!!, res)
                        return@setOnClickListener
                    }
                }
                i++
            }
            // Every sub item is saved with a quantity of one.
            for (subItem in curItem.subItemList) {
                subItem.qty = 1
            }
            if (isEdit) {
                ShoppingCartHelper.updateCombo(oldItem, curItem)
            } else {
                if (isFollow) {
                    // Removes the cart entries with this combo's index, then adds back each chosen
                    // item of the missing options.
                    ShoppingCartHelper.clearItemsWithIndex(curItem.index)
                    for (j in 0 until missingItemArray.size) {
                        if (missingItemArray.get(j) != null) {
                            for (item in curItem.optionList.get(j).optionItemList) {
                                if (item.qty != 0) {
                                    item.index = curItem.optionList.get(j).index
                                    item.parentIndex = curItem.index
                                    // Item quantity is scaled by the combo quantity, e.g. 2 combos
                                    // with 3 of an item gives 6.
                                    item.totalQty = curItem.qty * item.qty
                                    ShoppingCartHelper.setQuantity(item, item.qty)
                                }
                            }
                        }
                    }
                }
                else {
                    ShoppingCartHelper.setQuantity(curItem,1)
                }
            }

            if (!isEdit) {
                GoMenuUIManager.openDialog(
                    activity!!,
                    R.string.dialog_title,
                    R.string.shopping_cart_submit_combo
                )

                // The confirmation dialogs are cleared after 2000 ms.
                Handler().postDelayed({
                    GoMenuUIManager.clearDialogList()
                }, 2000)
            }
            fragmentManager!!.popBackStack()
            if (isFollow) {
                // In follow mode a fragment tagged "followUp" must be in the manager, since the
                // non-null cast throws otherwise.
                val followUpFragment =
                    fragmentManager!!.findFragmentByTag("followUp") as FollowUpFragment
                followUpFragment.finishFollowUp()
            }
        }
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Highlights the button at selectedIndex, which is 0 on first display.
        updateOptionButtonsUI()

        val remark = view!!.findViewById<TextView>(R.id.textView_combo_optionRemark)
        // The remark is built from backup, which at this point is the first displayed option.
        val res: String = if (backup.minQty == backup.maxQty) {
            String.format(getString(R.string.combo_option_remark_one), backup.maxQty)
        } else {
            String.format(getString(R.string.combo_option_remark_other), backup.minQty, backup.maxQty)
        }
        remark.text = res

        val rview =
            view!!.findViewById<RecyclerView>(R.id.recyclerView_combo)
        rview.layoutManager = GridLayoutManager(activity!!, 4)
        view.findViewById<RecyclerView>(R.id.recyclerView_combo).isNestedScrollingEnabled = true
        view.findViewById<RecyclerView>(R.id.recyclerView_combo).adapter = comboAdapter
        // With no item animator, diff updates dispatched to the adapter redraw without change
        // animations.
        view.findViewById<RecyclerView>(R.id.recyclerView_combo).itemAnimator = null
    }

    /**
     * Shows the option's quantity rule, one count if min and max match and a range otherwise, then
     * swaps it into the adapter through a diff from the option shown now.
     */
    private fun setOptionCombo(option: Option) {
        val remark = view!!.findViewById<TextView>(R.id.textView_combo_optionRemark)
        var res: String = if (option.minQty == option.maxQty) {
            String.format(getString(R.string.combo_option_remark_one), option.maxQty)
        } else {
            String.format(getString(R.string.combo_option_remark_other), option.minQty, option.maxQty)
        }
        remark.text = res
        updateDataSource(comboAdapter.option, option)
    }

    private fun updateOptionButtonsUI() {
        for (i in 0 until optionCount) {
            // Button i was given id 10000+i when built, so this finds it inside the options bar.
            val button_option = view!!.findViewById<LinearLayout>(R.id.options_bar).findViewById<View>(10000+i)
            if (i == selectedIndex) {
                button_option.alpha = 1F
            } else {
                button_option.alpha = 0.5F
            }
        }
    }

    /**
     * Adapter callback that advances to the next option.
     */
    override fun onFinish() {
        moveToNextOption()
    }

    override fun onOptionItemQtyChanged() {
        updateOptionItemQty()
    }

    private fun moveToNextOption() {
        val optionList = curItem.optionList
        // Example: follow mode with missing entries only at options 0 and 2 filters the list to
        // those two, so selectedIndex 1 selects option 2. At the last button the current option is
        // refreshed instead.
        if (selectedIndex + 1 < optionCount) {
            selectedIndex++
            // selectedIndex is a display position: count only the options that have a button.
            val option = optionList.filterIndexed { i, _ -> !isFollow || missingItemArray[i] != null }[selectedIndex]
            setOptionCombo(option)
            updateOptionButtonsUI()
            view!!.findViewById<RecyclerView>(R.id.recyclerView_combo).scrollTo(0, 0);
        } else {
            updateOptionItemQty()
        }
    }

    /**
     * Diffs the last snapshot against the adapter's current option object, so changes made to that
     * object since the snapshot are dispatched, and then snapshots it again.
     */
    private fun updateOptionItemQty() {
        updateDataSource(backup, comboAdapter.option)
    }

    private fun updateDataSource(old: Option, option: Option) {
        // The diff must be computed before backup and the adapter's option are replaced, because
        // old may be that same backup.
        val diffResult = DiffUtil.calculateDiff(OptionDiffCallback(old, option), false)
        backup = option.deepCopy() as Option
        comboAdapter.option = option
        diffResult.dispatchUpdatesTo(comboAdapter)
    }

}
