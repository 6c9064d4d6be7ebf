package com.fenletor.gomenu.fragment

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.rd.PageIndicatorView
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.ShowPromotionAdapter
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.ImageHelper
import com.fenletor.gomenu.core.UpdateMenu

import java.io.File
import java.util.Vector

/**
 * Pages through the pop-up images from UpdateMenu. One button advances to the next page or, on the
 * last page, replaces this screen with the menu list.
 */
class PopUpFragment : Fragment() {
    private lateinit var popupUrl: ArrayList<String>
    private var size = 0
    /**
     * Whether SwipeLeft animates the page change.
     */
    var smoothScroll = true

    private lateinit var mPagerAdapter: PagerAdapter
    val imageHelper by lazy { ImageHelper.getInstance(activity) }
    var language = ""

    // When the fragment is created

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        GoMenuUIManager.hideMenuInFragment(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_pop_up, container, false)

    // After the fragment's view is created

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pref_goMenuConfig = activity!!.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        val server = pref_goMenuConfig.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)

        // Get pop-up info from UpdateMenu
        popupUrl = UpdateMenu.getPopUpList()

        val views = Vector<View>()
        // Add one image view for each entry of the pop up list
        for (index in popupUrl.indices) {
            val imageView = ImageView(context)
            imageView.adjustViewBounds = true
            // Check if the image file exists in a local path for the URL, use
            // local file if exists, else download it from the remote server
            val localFilePath = "${GoMenuConfig.LOCAL_PROMOTION_DIR}${popupUrl[index].substring(popupUrl[index].lastIndexOf("/"))}"
            val localFile = File(localFilePath)
            // The remote address is the download server prefix with the list entry appended
            // unchanged.
            val imagePath = if (localFile.exists()) Uri.fromFile(localFile).toString() else "$server${popupUrl[index]}"
            imageHelper.loadImage(imagePath, imageView)
            views.add(imageView)
        }

        // Put button on the view
        val buttonNext = View.OnClickListener { SwipeLeft() }
        val buttonClose = View.OnClickListener {
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            // Not added to the back stack, so Back does not return to the pop-up.
            fragmentTransaction.replace(R.id.MainActivityUI, MenuListFragment(), "menuList").commit()
        }
        // Set the button for pop-up
        if (popupUrl.size > 1) { // If at most one image, button close, otherwise, button next
            this.view!!.findViewById<Button>(R.id.button_show_pop_up).setOnClickListener(buttonNext)
            this.view!!.findViewById<Button>(R.id.button_show_pop_up).text = getString(R.string.pop_up_next)
        } else {
            this.view!!.findViewById<Button>(R.id.button_show_pop_up).setOnClickListener(buttonClose)
            this.view!!.findViewById<Button>(R.id.button_show_pop_up).text = getString(R.string.pop_up_close)
        }

        // Detect current page change
        this.view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Current item changed, check if it's the last item
                if (position + 1 == popupUrl.size) {
                    // Last item of the pop-up, change next/done button
                    this@PopUpFragment.view!!.findViewById<Button>(R.id.button_show_pop_up).setOnClickListener(buttonClose)
                    this@PopUpFragment.view!!.findViewById<Button>(R.id.button_show_pop_up).text = getString(R.string.pop_up_close)
                } else {
                    // Not last item, change next button
                    this@PopUpFragment.view!!.findViewById<Button>(R.id.button_show_pop_up).setOnClickListener(buttonNext)
                    this@PopUpFragment.view!!.findViewById<Button>(R.id.button_show_pop_up).text = getString(R.string.pop_up_next)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        mPagerAdapter = ShowPromotionAdapter(views)
        this.view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up).adapter = mPagerAdapter
        this.view!!.findViewById<PageIndicatorView>(R.id.tablayout_show_pop_up).setViewPager(this.view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up))

        // Number of pages
        size = views.size
    }

    // Move to the next page of pop up, wrapping to the first page

    fun SwipeLeft() {
        // Wraps to the first page from the last one. For example, with 3 pages, page 2 goes to 0,
        // and with none it stays at 0.
        val nextItem = if (view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up).currentItem < size - 1) {
            view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up).currentItem + 1
        } else {
            0
        }
        view!!.findViewById<ViewPager>(R.id.viewpager_show_pop_up).setCurrentItem(nextItem, smoothScroll)
    }

}
