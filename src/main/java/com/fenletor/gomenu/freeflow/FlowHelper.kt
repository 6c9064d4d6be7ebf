/*
 * Builds the views of a flow-based menu screen from page and flow data held by ShoppingCartHelper.
 * There are two entry points: a navigation bar of tappable images, and full pages made of
 * positioned images, item templates, text, pickup-number displays and call-service buttons. Every
 * element's design coordinates are scaled by ShoppingCartHelper's width and height ratios and
 * become a size plus top and left margins inside a RelativeLayout. Taps go back to the caller
 * through FlowOnClickListener, either to another Page found by tag through findPage or to a menu
 * pager for a category. Image elements with an idle timer start hidden; generateLayoutPage records
 * their reveal runnables in the shared idleRunnableHash, and initIdleHandler posts them on the
 * shared idleHandler.
 */
package com.fenletor.gomenu.freeflow

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.gomenu.BuildConfig
import com.fenletor.gomenu.R
import com.fenletor.gomenu.core.CallServiceHelper
import com.fenletor.gomenu.core.GoMenuConfig
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.core.ScreenSaver
import com.fenletor.gomenu.core.Utils
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper
import com.fenletor.layout.PickupNumberDisplay
import com.fenletor.mqtt.MQTTUIMessenger
import com.fenletor.sound.SoundPlayer
import `in`.raveesh.customtype.CustomType
import java.io.File
import java.util.Locale

class FlowHelper {
    companion object {

        private val TAG = FlowHelper::class.simpleName!!
        /**
         * Shared by every page this helper builds. initIdleHandler drops all pending callbacks
         * before posting, so only the reveals of the most recently built page stay scheduled. A
         * no-argument Handler binds to the looper of the thread that creates it, so the companion
         * has to be first touched on a thread that has a looper.
         */
        val idleHandler = Handler()
        /**
         * Maps each reveal Runnable to its delay in seconds. It is cleared at the start of every
         * generateLayoutPage call and filled while that page's image elements are processed. Each
         * key is a new lambda, so two images with the same delay still get separate entries.
         */
        val idleRunnableHash = HashMap<Runnable, Int>()

        /**
         * Adds one ImageView to navigationBar for each navigation entry and returns without
         * touching the bar when the list is null. Entries with a link open that page at position
         * 0, and entries with a category open the menu pager at position 1, so the bar counts as
         * the root level for the caller's position handling.
         */
        @JvmStatic
        fun setNavigationBar(context: Context, navigationBar: RelativeLayout, listener: FlowOnClickListener) {
            val navigationList = ShoppingCartHelper.getNavigationList() ?: return

            val imageLoader = ImageLoader.getInstance()

            // Preferences are read once per call; downloadURL is the prefix for server image
            // paths, and demo mode skips the category filter check at tap time.
            val goMenuConfig = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
            val downloadURL = goMenuConfig.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)
            val demo = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_demo), false)

            // The cast requires navigationBar to already sit in a RelativeLayout. The ABOVE rule
            // anchors it over the sibling with id bottomLayout, which must exist in the same
            // parent for the rule to have any effect.
            val param = navigationBar.layoutParams as RelativeLayout.LayoutParams
            param.addRule(RelativeLayout.ABOVE, R.id.bottomLayout)
            navigationBar.setLayoutParams(param)

            for (flow in navigationList) {
                val imageView = ImageView(context)
                imageView.setScaleType(ImageView.ScaleType.FIT_XY)
                // Design units are scaled and then floored, so fractions are dropped: a width of
                // 300 at ratio 1.5 gives 450, and a width of 100 at ratio 0.333 gives floor(33.3)
                // = 33.
                val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                val topMargin = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                val leftMargin = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                val para = RelativeLayout.LayoutParams(width, height)
                para.topMargin = topMargin
                para.leftMargin = leftMargin
                navigationBar.addView(imageView, para)

                // The language choice only overrides the traditional Chinese image when the device
                // language is English or Japanese and that language's image is non-empty; any
                // other language, such as French, keeps imageTC.
                val locale = Locale.getDefault().language
                var image = flow.imageTC

                if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                    image = flow.imageEN
                } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                    image = flow.imageJP
                }

                val local = image.substring(minOf(image.indexOf("://") + "://".length, image.length))

                // An existing local file is loaded through its original URI. Otherwise the server
                // path for the same language is appended to downloadURL; the fallback repeats the
                // language test, so English with imageEN set loads imageENUrl.
                if (File(local).exists() && image.isNotEmpty()) {
                    imageLoader.displayImage(image, imageView)
                } else if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                    imageLoader.displayImage(downloadURL + flow.imageENUrl, imageView)
                } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                    imageLoader.displayImage(downloadURL + flow.imageJPUrl, imageView)
                } else {
                    imageLoader.displayImage(downloadURL + flow.imageTCUrl, imageView)
                }
                // A link takes priority over a category. When a link names an unknown tag, the
                // image only logs and gets no click listener, so tapping it does nothing.
                if (!flow.link.isNullOrEmpty()) {
                    val page = findPage(flow.link)

                    if (page != null) {
                        imageView.setOnClickListener(object : View.OnClickListener {

                            override fun onClick(v: View) {
                                listener.setLayout(page, 0)
                            }
                        })
                    } else {
                        Log.d(TAG, "Error page not found.")
                    }
                } else {
                    if (flow.category != null) {
                        val categories = flow.category
                        imageView.setOnClickListener(object : View.OnClickListener {

                            override fun onClick(v: View) {
                                // Outside demo mode, checkFilterKey(flow) must pass before the
                                // category pager opens; otherwise the user sees a dialog instead.
                                if (demo || ShoppingCartHelper.checkFilterKey(flow)) {
                                    listener.buildMenuPager(categories, 1)
                                } else {
                                    Log.d(TAG, "onClick: checkFilterKey")
                                    GoMenuUIManager.openDialog(context, R.string.dialog_title,
                                            context.getString(R.string.no_categories_available))
                                }
                            }
                        })
                    }
                }
            }
        }

        /**
         * Returns a new, unattached RelativeLayout with one child for each element of page.flow.
         * Children are added in list order, so later elements draw over earlier ones. position is
         * the caller's depth: links and categories on this page pass position + 1 on tap. Flow
         * types not handled by the when below add nothing. The call also resets the shared
         * idle-timer state.
         */
        @JvmStatic
        fun generateLayoutPage(context: Context, page: Page, position: Int, listener: FlowOnClickListener): RelativeLayout {

            val relativeLayout = RelativeLayout(context)
            // flowSettings supplies the default font colour for text whose own colour is blank,
            // and the pickup display's base colour.
            val flowSettings = ShoppingCartHelper.getFlowSettings()
            val imageLoader = ImageLoader.getInstance()

            val goMenuConfig = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
            val downloadURL = goMenuConfig.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL)
            // useScreenSaver is only consulted when a pickup display with screen-saver support is
            // built.
            val useScreenSaver = goMenuConfig.getBoolean(GoMenuConfig.PREF_GMB_USE_SCREEN_SAVER, GoMenuConfig.DEF_GMB_USE_SCREEN_SAVER)
            val demo = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_demo), false)

            // Set once any image on this page has an idle timer and never reset during the loop.
            var isIdleTimerExist = false
            // Cleared before the loop so that only this page's reveals are posted by
            // initIdleHandler.
            idleRunnableHash.clear()

            for (flow in page.flow) {
                when(flow.type) {
                    Flow.TYPE_IMAGE -> {

                        val imageView = ImageView(context)
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY)
                        val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val dx = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val dy = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val params = RelativeLayout.LayoutParams(width, height)
                        params.topMargin = dy
                        params.leftMargin = dx
                        relativeLayout.addView(imageView, params)

                        val locale = Locale.getDefault().language
                        var image = flow.imageTC

                        if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                            image = flow.imageEN
                        } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                            image = flow.imageJP
                        }

                        val local = image.substring(minOf(image.indexOf("://") + "://".length, image.length))

                        if (File(local).exists() && image.isNotEmpty()) {
                            imageLoader.displayImage(image, imageView)
                        } else if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                            imageLoader.displayImage(downloadURL + flow.imageENUrl, imageView)
                        } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                            imageLoader.displayImage(downloadURL + flow.imageJPUrl, imageView)
                        } else {
                            imageLoader.displayImage(downloadURL + flow.imageTCUrl, imageView)
                        }

                        // Hidden until the idle timer (in seconds) elapses
                        if (flow.idleTimer != -1) {
                            imageView.setVisibility(View.GONE)
                            // An idleTimer of -1 means always visible. Any other value is a delay
                            // in seconds that is later multiplied by 1000: 30 becomes a 30000 ms
                            // wait before this captured imageView is shown.
                            idleRunnableHash[Runnable { imageView.setVisibility(View.VISIBLE) }] = flow.idleTimer
                            isIdleTimerExist = true
                        }

                        if (!flow.link.isNullOrEmpty()) {
                            val linkedPage = findPage(flow.link)

                            if (linkedPage != null) {
                                imageView.setOnClickListener(object : View.OnClickListener {

                                    override fun onClick(v: View) {
                                        // Pages opened from a page go one level deeper than the
                                        // page itself.
                                        listener.setLayout(linkedPage, position + 1)
                                    }
                                })

                            } else {
                                Log.d(TAG, "Error page not found.")
                            }
                        } else {
                            if (flow.category != null) {
                                val categories = flow.category
                                imageView.setOnClickListener(object : View.OnClickListener {

                                    override fun onClick(v: View) {

                                        // The same demo-or-filter rule as the navigation bar, but
                                        // the pager opens at position + 1.
                                        if (demo || ShoppingCartHelper.checkFilterKey(flow)) {
                                            listener.buildMenuPager(categories, position + 1)
                                        } else {
                                            Log.d(TAG, "onClick: checkFilterKey")
                                            GoMenuUIManager.openDialog(context, R.string.dialog_title,
                                                    context.getString(R.string.no_categories_available))
                                        }
                                    }
                                })
                            }
                        }
                    }
                    // The item template comes either embedded in the flow or looked up by
                    // templateId. Children of templateView are fetched with findViewById(i), so
                    // getViewFromTemplate must give each child an id equal to its index in
                    // layoutList. The cast requires the template root to be a RelativeLayout.
                    Flow.TYPE_ITEM -> { //Template
                        val templateView: RelativeLayout
                        val template: Template

                        if (flow.template != null) {
                            templateView = ShoppingCartHelper.getViewFromTemplate(context, flow.template) as RelativeLayout
                            template = flow.template
                        } else {
                            templateView = ShoppingCartHelper.getViewFromTemplate(context, flow.templateId) as RelativeLayout
                            template = ShoppingCartHelper.getTemplate(flow.templateId)
                        }

                        // Dispatches on each layout entry's mapping: name1 shows descZh, name2
                        // shows descEn, unitprice and comboprice show prices, image loads the item
                        // picture, and any other mapping string is shown literally as text.
                        for (i in 0 until template.layoutList.size) {
                            val layout = template.layoutList[i]

                            if (layout.mapping == "name1") {
                                val textView = templateView.findViewById<View>(i) as TextView
                                textView.text = flow.item.descZh
                                // A blank layout colour falls back to flowSettings.fontColor.
                                // Color.parseColor throws IllegalArgumentException for strings it
                                // cannot parse, and nothing here catches that.
                                textView.setTextColor(Color.parseColor(if (!layout.fontColor.isNotBlank()) flowSettings.fontColor else layout.fontColor))
                                // Template font sizes scale with the height ratio; a size of 20 at
                                // ratio 1.5 becomes 30.
                                textView.setTextSize((layout.fontSize * ShoppingCartHelper.adjustHeightRatio(context)).toFloat())
                                // If CustomType cannot provide the font family, the default
                                // typeface is used with the same style.
                                try {
                                    textView.setTypeface(CustomType.getTypeface(context, layout.fontFamily), layout.fontStyle)
                                } catch (e: Exception) {
                                    textView.setTypeface(null, layout.fontStyle)
                                }
                                textView.setLines(layout.lines)
                                textView.setGravity(layout.textAlign)
                            } else if (layout.mapping == "name2") {
                                val textView = templateView.findViewById<View>(i) as TextView
                                textView.text = flow.item.descEn
                                textView.setTextColor(Color.parseColor(if (!layout.fontColor.isNotBlank()) flowSettings.fontColor else layout.fontColor))
                                textView.setTextSize((layout.fontSize * ShoppingCartHelper.adjustHeightRatio(context)).toFloat())
                                try {
                                    textView.setTypeface(CustomType.getTypeface(context, layout.fontFamily), layout.fontStyle)
                                } catch (e: Exception) {
                                    textView.setTypeface(null, layout.fontStyle)
                                }
                                textView.setLines(layout.lines)
                                textView.setGravity(layout.textAlign)
                            } else if (layout.mapping == "unitprice") {
                                val textView = templateView.findViewById<View>(i) as TextView
                                // Prices are stored in hundredths, so a unitPrice of 1250 is
                                // formatted as 12.5 by the shared currency format.
                                textView.text = Utils.getCurrencyFormat().format((flow.item.unitPrice.toDouble()) / 100)
                                textView.setTextColor(Color.parseColor(if (!layout.fontColor.isNotBlank()) flowSettings.fontColor else layout.fontColor))
                                textView.setTextSize((layout.fontSize * ShoppingCartHelper.adjustHeightRatio(context)).toFloat())
                                try {
                                    textView.setTypeface(CustomType.getTypeface(context, layout.fontFamily), layout.fontStyle)
                                } catch (e: Exception) {
                                    textView.setTypeface(null, layout.fontStyle)
                                }
                                textView.setLines(layout.lines)
                                textView.setGravity(layout.textAlign)
                            } else if (layout.getMapping() == "comboprice") {
                                val textView = templateView.findViewById<View>(i) as TextView
                                var addUnitPrice = 0
                                for (optionGroup in flow.item.optionList) {
                                    for (option in optionGroup.optionItemList) {
                                        if (option.unitPrice > 0 && option.unitPrice < addUnitPrice || addUnitPrice == 0) {
                                            addUnitPrice = option.unitPrice
                                        }
                                    }
                                }

                                // The displayed combo price is the item price plus the option
                                // price picked above, both in hundredths: 3000 + 500 gives 35.0
                                // before formatting.
                                textView.text = Utils.getCurrencyFormat().format((flow.item.unitPrice + addUnitPrice).toDouble() / 100)
                                textView.setTextColor(Color.parseColor(if (!layout.fontColor.isNotBlank()) flowSettings.fontColor else layout.fontColor))
                                textView.setTextSize((layout.fontSize * ShoppingCartHelper.adjustHeightRatio(context)).toFloat())
                                try {
                                    textView.setTypeface(CustomType.getTypeface(context, layout.fontFamily), layout.fontStyle)
                                } catch (e: Exception) {
                                    textView.setTypeface(null, layout.fontStyle)
                                }
                                textView.setLines(layout.lines)
                                textView.setGravity(layout.textAlign)
                            } else if ("""image""".toRegex().matches(layout.getMapping())) {
                                val imageView = templateView.findViewById<View>(i) as ImageView

                                val locale = Locale.getDefault().language
                                val image: String

                                if (locale == Locale.ENGLISH.language && !flow.item.imageEN.isNullOrEmpty()) {
                                    image = flow.item.imageEN!!
                                } else if (locale == Locale.JAPANESE.language && !flow.item.imageJP.isNullOrEmpty()) {
                                    image = flow.item.imageJP!!
                                } else {
                                    image = flow.item.imageTC!!
                                }

                                val local = image.substring(minOf(image.indexOf("://") + "://".length, image.length))

                                // The server fallback uses the single imageUrl field whatever the
                                // language, unlike the page-level images, which have one URL per
                                // language.
                                if (File(local).exists() && image.isNotEmpty()) {
                                    imageLoader.displayImage(image, imageView)
                                } else {
                                    imageLoader.displayImage(downloadURL + flow.item.imageUrl, imageView)
                                }
                            } else {
                                // An unrecognised mapping becomes static label text, so a template
                                // can carry fixed captions.
                                val textView = templateView.findViewById<View>(i) as TextView
                                textView.text = layout.mapping
                                textView.setTextColor(Color.parseColor(if (!layout.fontColor.isNotBlank()) flowSettings.fontColor else layout.fontColor))
                                textView.setTextSize((layout.fontSize * ShoppingCartHelper.adjustHeightRatio(context)).toFloat())
                                try {
                                    textView.setTypeface(CustomType.getTypeface(context, layout.fontFamily), layout.fontStyle)
                                } catch (e: Exception) {
                                    textView.setTypeface(null, layout.fontStyle)
                                }
                                textView.setLines(layout.lines)
                                textView.setGravity(layout.textAlign)
                            }

                            // One overlay per template, added after its last layout entry.
                            if ((flow.item.outOfStock || flow.item.preparing) && i == template.layoutList.size - 1) {
                                // The overlay's maximum size is 180 design units per side, scaled:
                                // ratio 1.5 gives 270 pixels. In the goMenuBoard flavor, out of
                                // stock wins over preparing when both are set. Every other flavor
                                // always shows ic_soldout. With adjustViewBounds, the image keeps
                                // its aspect ratio within those limits.
                                val imageView = ImageView(context)
                                imageView.maxHeight = (180 * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                                imageView.maxWidth = (180 * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                                when(BuildConfig.FLAVOR_product) {
                                    "goMenuBoard" -> if (flow.item.outOfStock) {
                                        imageView.setImageResource(R.drawable.flow_soldout)
                                    } else {
                                        imageView.setImageResource(R.drawable.flow_preparing)
                                    }
                                    else -> imageView.setImageResource(R.drawable.ic_soldout)
                                }

                                imageView.adjustViewBounds = true
                                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                                templateView.addView(imageView, params)
                            }
                        }

                        // The template is positioned on the page only after all of its children
                        // have been filled in.
                        val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val dx = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val dy = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val params = RelativeLayout.LayoutParams(width, height)
                        params.topMargin = dy
                        params.leftMargin = dx
                        relativeLayout.addView(templateView, params)
                    }
                    Flow.TYPE_TEXT -> {

                        // flow_item must contain a TextView with id flow_text. It is inflated
                        // without a parent, so its size and position come entirely from the params
                        // given to addView below.
                        val textView = LayoutInflater.from(context).inflate(R.layout.flow_item, null)
                        val textInnerView = textView.findViewById<View>(R.id.flow_text) as TextView
                        textInnerView.text = flow.text
                        // Unlike templates, free text scales its font with the width ratio;
                        // setTextSize with a bare float uses sp units.
                        textInnerView.setTextSize(Math.floor(flow.fontSize * ShoppingCartHelper.adjustWidthRatio(context)).toFloat())
                        // A null or empty element colour falls back to the page-wide flowSettings
                        // colour.
                        textInnerView.setTextColor(Color.parseColor(if (flow.fontColor.isNullOrEmpty()) flowSettings.fontColor else flow.fontColor))
                        try {
                            textInnerView.setTypeface(CustomType.getTypeface(context, flow.fontFamily), flow.fontStyle)
                        } catch (e: Exception) {
                            textInnerView.setTypeface(null, flow.fontStyle)
                        }
                        val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val dx = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val dy = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val params = RelativeLayout.LayoutParams(width, height)
                        params.topMargin = dy
                        params.leftMargin = dx
                        relativeLayout.addView(textView, params)
                    }
                    // A positioned container hosts the pickup display obtained from
                    // PickupNumberDisplay.getInstance(context). All settings, the parent and the
                    // key listener are applied before init(); the sound and screen-saver listeners
                    // are attached after it, once isCallNumber and isScreenSaver can be read.
                    Flow.TYPE_PICKUP -> {   //Calling Object
                        val pickupLayout = RelativeLayout(context)
                        val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val dx = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val dy = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val params = RelativeLayout.LayoutParams(width, height)
                        params.topMargin = dy
                        params.leftMargin = dx
                        relativeLayout.addView(pickupLayout, params)

                        val pickupDisplay = PickupNumberDisplay.getInstance(context)
                        // The base font colour comes from the page settings; the title and queue
                        // colours below come from the element's pickUpSettings.
                        pickupDisplay.setFontColor(Color.parseColor(flowSettings.getFontColor()))
                        pickupDisplay.setQueueFontSize(flow.pickUpSettings.queueFontSize)
                        Log.i("DEBUG_TEST", "queueFontSize: " + pickupDisplay.getQueueFontSize())

                        pickupDisplay.setTitle(flow.pickUpSettings.title)
                        pickupDisplay.setTitleFontSize(flow.pickUpSettings.titleFontSize)
                        Log.i("DEBUG_TEST", "titleFontSize: " + pickupDisplay.getTitleFontSize())
                        pickupDisplay.titleFontColour = flow.pickUpSettings.titleFontColour
                        pickupDisplay.queueFontColour = flow.pickUpSettings.queueFontColour
                        pickupDisplay.setNumberLength(flow.pickUpSettings.numberLength)
                        pickupDisplay.setRow(flow.pickUpSettings.row)
                        pickupDisplay.setCol(flow.pickUpSettings.col)
                        pickupDisplay.setDirection(flow.pickUpSettings.direction)
                        pickupDisplay.setConnected(true)
                        pickupDisplay.setParent(pickupLayout)
                        pickupDisplay.setTitleResId(999555)
                        pickupDisplay.setCallNumber(flow.pickUpSettings.isCallNumber)
                        pickupDisplay.setOnKeyUpListener(object : PickupNumberDisplay.OnKeyUpListener {

                            // When an MQTT messenger is available, the typed number is published
                            // under "wo/gs/" plus the display's topic. Without one, the number is
                            // shown locally. Either way the input is cleared, so the next entry
                            // starts empty.
                            override fun OnEnter(display: PickupNumberDisplay) {
                                val messenger = MQTTUIMessenger.getInstance(context)
                                if (messenger != null) {
                                    Log.d(TAG, "key " + display.lastInputNumber)
                                    Log.d(TAG, "topic : " + display.getTopic())
                                    messenger.publishToBroker("wo/gs/" + display.getTopic(), display.lastInputNumber, -15)
                                    display.clearInput()
                                } else {
                                    display.showNumber(display.lastInputNumber)
                                    display.clearInput()
                                }
                            }
                        })
                        pickupDisplay.init()

                        // Number calls only play sounds when the display is configured to call
                        // numbers; SoundPlayer is initialised before the listener that uses it is
                        // set.
                        if (pickupDisplay.isCallNumber) {
                            SoundPlayer.getInstance().init(context)
                            pickupDisplay.setOnCallNumberListener(object : PickupNumberDisplay.OnCallNumberListener {

                                override fun OnPlaySound(sound: String) {
                                    SoundPlayer.getInstance().playCallNoSound(sound)
                                }
                            })
                        }

                        // The screen saver is wired only when three things hold: the display
                        // supports it, the product flavor is exactly goMenuBoard (the regex must
                        // match the whole string), and the preference allows it.
                        if (pickupDisplay.isScreenSaver) {
                            if (BuildConfig.FLAVOR_product.matches("""goMenuBoard""".toRegex())) {
                                if (useScreenSaver) {
                                    pickupDisplay.setOnCallNumberListEmptyListener(object : PickupNumberDisplay.OnCallNumberListEmptyListener {
                                        // Keeps repeated empty-list callbacks from starting the
                                        // screen saver again. It is reset when the list has
                                        // numbers again, and it is only set once the activity's
                                        // content view was found and the saver was started.
                                        var isScreenSaveIsOn = false

                                        override fun OnCallNumberListEmpty(activity: Activity) {
                                            if (!isScreenSaveIsOn) {
                                                val view = activity.findViewById<android.view.View>(android.R.id.content)
                                                if (view != null) {
                                                    ScreenSaver.getInstance().startScreenSaver(activity, view)
                                                    isScreenSaveIsOn = true
                                                }
                                            }
                                        }

                                        override fun OnCallNumberListNotEmpty(activity: Activity) {
                                            isScreenSaveIsOn = false
                                            ScreenSaver.getInstance().stopScreenSaver(activity)
                                        }
                                    })
                                }
                            }
                        }

                        // In MQTT topic filters, "+" matches exactly one level, so this subscribes
                        // to pickupDisplay topics under any single segment after "wo/". Then an
                        // empty start-up message is published.
                        MQTTUIMessenger.getInstance(context).subscribeToBroker(arrayOf("""wo/+/pickupDisplay/"""))
                        MQTTUIMessenger.getInstance(context).publishToBroker("wo/gs/pickupDisplayStartUp/","")
                    }
                    // Call-service elements pick their image the same way as page images. They
                    // only become tappable when callServiceKey is non-empty, and a tap opens the
                    // call-service dialog for that key.
                    Flow.TYPE_CALLSERVICE -> {
                        val imageView = ImageView(context)
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY)
                        val width = Math.floor(flow.width * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val height = Math.floor(flow.height * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val dx = Math.floor(flow.x * ShoppingCartHelper.adjustWidthRatio(context)).toInt()
                        val dy = Math.floor(flow.y * ShoppingCartHelper.adjustHeightRatio(context)).toInt()
                        val params = RelativeLayout.LayoutParams(width, height)
                        params.topMargin = dy
                        params.leftMargin = dx
                        relativeLayout.addView(imageView, params)

                        val locale = Locale.getDefault().language
                        var image = flow.imageTC

                        if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                            image = flow.imageEN
                        } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                            image = flow.imageJP
                        }

                        val local = image.substring(minOf(image.indexOf("://") + "://".length, image.length))

                        if (File(local).exists() && image.isNotEmpty()) {
                            imageLoader.displayImage(image, imageView)
                        } else if (locale == Locale.ENGLISH.language && !flow.imageEN.isNullOrEmpty()) {
                            imageLoader.displayImage(downloadURL + flow.imageENUrl, imageView)
                        } else if (locale == Locale.JAPANESE.language && !flow.imageJP.isNullOrEmpty()) {
                            imageLoader.displayImage(downloadURL + flow.imageJPUrl, imageView)
                        } else {
                            imageLoader.displayImage(downloadURL + flow.imageTCUrl, imageView)
                        }

                        if (!flow.callServiceKey.isNullOrEmpty()) {
                            imageView.setOnClickListener(object : View.OnClickListener {

                                override fun onClick(v: View) {
                                    CallServiceHelper.instance.openCallServiceDialog(context, flow.callServiceKey)
                                }
                            })
                        }
                    }
                }

                // This runs after every element once any idle timer has been recorded. Because
                // initIdleHandler removes everything and reposts all recorded entries, each delay
                // counts from the last time this runs for the page.
                if (isIdleTimerExist) {
                    initIdleHandler()
                }
            }
            // The caller must add the returned layout to its view tree; nothing here attaches it.
            return relativeLayout
        }

        /**
         * Linear search of ShoppingCartHelper's page list by tag. With duplicate tags the first
         * page in list order wins; null means no match, and both callers then just log and leave
         * the image without a click listener.
         */
        fun findPage(tag: String): Page? {
            val pageList = ShoppingCartHelper.getPageList()
            for (page in pageList) {
                if (page.tag == tag) {
                    return page
                }
            }

            return null
        }

        /**
         * removeCallbacksAndMessages(null) cancels every pending callback on the shared handler,
         * including reveals left over from earlier pages. Each recorded runnable is then posted
         * again with seconds times 1000L; the Long literal keeps the product in Long, so 45
         * seconds becomes 45000 ms and a 0 posts the reveal with no delay.
         */
        fun initIdleHandler() {
            idleHandler.removeCallbacksAndMessages(null)
            for (idleRunnable in idleRunnableHash.keys) {
                idleHandler.postDelayed(idleRunnable, idleRunnableHash[idleRunnable]!! * 1000L)
            }
        }
    }
}
