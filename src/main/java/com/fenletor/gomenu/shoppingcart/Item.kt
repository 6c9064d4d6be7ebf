/*
 * Models one menu or cart entry, with its sub-items, option groups and modifiers, and writes it
 * out in several order-XML layouts. The constructors chain into the no-arg one, so the lists are
 * always non-null, and each constructor fills the fields its data source provides. writeXml emits
 * a flat `item` element followed by one sibling `item` per modifier; writeRareXml and
 * writePointsoftXml build on that flat form, and writeUCRXml nests modifiers and condiments inside
 * a single `Item`. Every tag uses the shared companion `namespace`. deepCopy duplicates the whole
 * object graph through Java serialization.
 */
package com.fenletor.gomenu.shoppingcart

import android.content.Context
import android.util.Log

import com.fenletor.gomenu.core.GoMenuConfig

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.URI
import java.util.Locale

import org.xmlpull.v1.XmlSerializer

/**
 * A menu item with its sub-items, options and modifiers, which can be written out as order XML.
 */
open class Item: Serializable {
    /**
     * Sub-items are listed in `name`, written after the parent by writeRareXml and
     * writePointsoftXml, and treated as condiments by writeUCRXml.
     */
    var subItemList: ArrayList<Item>
    /**
     * Within each Option, only entries of optionItemList with qty > 0 count as chosen, both for
     * display and for XML output.
     */
    var optionList: ArrayList<Option>
    var appetiser = false

    /**
     * Stays null until setComboCondimentsInSeq runs inside writeUCRXml, and is rebuilt on every
     * call.
     */
    private var condimentList: ArrayList<Item>? = null;

    companion object {
        /**
         * Shared by all instances, so changing it changes the namespace of every tag written by
         * every writer method.
         */
        var namespace:String = ""
    }

    // pointsoft
    var qty = 0
    /**
     * Price of one unit of this entry alone; getTotalPrice adds the chosen option items to it.
     */
    var unitPrice = 0

    var kpid: String? = null

    var ableDiscount: String? = null
    var ableSC : String? = null
    var ableTax: String? = null

    /**
     * Property initializers run before this body, so inStock ends up -1 rather than 0 for every
     * constructor, because all of them delegate here.
     */
    constructor() {
        inStock = -1
        subItemList = ArrayList<Item>()
        optionList = ArrayList<Option>()
        modifierGroupList = java.util.ArrayList<String>()
        modifierList = java.util.ArrayList<Modifier>()
        condimentLookUpCode = ""
    }

    /**
     * Descriptions are trimmed; a stray trailing space in the source data is lost.
     */
    constructor(desc1: String, desc2: String, desc3: String) : this() {
        descEn = desc1.trim()
        descZh = desc2.trim()
        descJp = desc3.trim()
    }

    // storage
    constructor(
        code: String = "",
        type: String = "",
        desc1: String,
        desc2: String,
        desc3: String,
        unitPrice: Int = 0,
        qty: Int = 0,
        time: String = ""
    ) : this(desc1,desc2, desc3){
        // Code and type are trimmed, but time is stored as given.
        this.code = code.trim()
        this.type = type.trim()

        this.unitPrice = unitPrice
        this.qty = qty
        this.time = time
    }

    // xml
    constructor(
        code: String = "",
        type: String = "",
        desc1: String,
        desc2: String,
        desc3: String,
        unitPrice: Int = 0,
        category: String = "",
        imageTC: String = "",
        imageEN: String = "",
        imageJP: String = "",
        imageUrl: String = "",
        maxQtyPerOrder: Int = 0,
        availableTime: String = "",
        show: Boolean = false,
        optionGroupCode: String = ""
    ): this(code, type, desc1, desc2, desc3, unitPrice, 0, ""){
        // This path always passes qty 0 and an empty time to the storage constructor.
        this.category = category.trim()
        this.imageTC = imageTC.trim()
        this.imageEN = imageEN.trim()
        this.imageJP = imageJP.trim()
        this.imageUrl = imageUrl.trim()
        this.maxQtyPerOrder = maxQtyPerOrder
        // URI.create throws on malformed text, and File(URI) throws for non-file or non-absolute
        // URIs such as a relative "images/a.png". Both cases land in the catch and leave
        // imageExist true, so only a well-formed file URI is actually checked on disk.
        try{
            imageExist =File(URI.create(this.imageTC)).exists()
        }catch (e:Exception){
            imageExist = true
        }

        // Split on commas without trimming, so "11:00-14:00,18:00-22:00" gives two ranges, while
        // "11:00-14:00, 18:00-22:00" keeps a leading space in the second range.
        if (availableTime.isBlank()) this.availableTime = arrayOf("00:00-23:59")
        else this.availableTime = availableTime.split(",").toTypedArray()

        available = true
        this.show = show
        this.optionGroupCode = optionGroupCode
    }

    // pointsoft
    constructor(
        code: String,
        type: String,
        desc1: String,
        desc2: String,
        unitPrice: Int,
        membPrice: Int,
        category: String,
        image: String,
        imageUrl: String,
        maxQtyPerOrder: Int,
        kpid: String,
        ableDiscount: String,
        ableSC: String,
        ableTax: String
    ): this(code, type, desc1, desc2, "", unitPrice, 0, "")
    {
        // desc3 is passed as empty, so descJp is empty for these items. One image is used for all
        // three languages, imageUrl is not trimmed, and availability is fixed to the whole day.
        this.memberPrice = membPrice
        this.category = category.trim()
        this.imageTC = image.trim()
        this.imageEN = image.trim()
        this.imageJP = image.trim()
        this.imageUrl = imageUrl
        this.maxQtyPerOrder = maxQtyPerOrder
        outOfStock = false
        this.kpid = kpid
        imageExist = true


        availableTime = arrayOf("00:00-23:59")
        this.ableDiscount = ableDiscount
        this.ableSC = ableSC
        this.ableTax = ableTax
        available = true
        show = true

    }

    // common
    var memberPrice = 0
    var category: String? = null
    var imageTC: String? = null
    var imageEN: String? = null
    var imageJP: String? = null
    var imageUrl: String? = null
    var maxQtyPerOrder = 0
    /**
     * Ends up -1 after construction, because the no-arg constructor body runs after this
     * initializer.
     */
    var inStock:Int = 0
    var outOfStock = false
    var imageExist: Boolean = false
    var availableTime: Array<String>? = null
    var available: Boolean = false
    var show = false

    // child property
    var optionGroupCode: String? = null

    /**
     * writeXml emits index and totalQty only when index is nonzero. writeRareXml copies an
     * Option's index onto the placeholder item it creates.
     */
    var index = 0
    var totalQty = 0
    var type: String? = null
    var code: String? = null
    var time: String? = null

    var descEn: String? = null
    var descZh: String? = null
    var descJp: String? = null

    var parentIndex = 0
    var waitLimit = false

    var viewId = 0
    var seq = 0

    var preparing = false
    var disable = false

    /**
     * Initialized in the no-arg constructor, so these are never null. condimentLookUpCode is
     * written as CondimentLookupCode for condiments whose type is not "2".
     */
    var modifierGroupList: ArrayList<String>
    var modifierList: ArrayList<Modifier>
    var condimentLookUpCode: String


    // description followed by modifiers, sub-items and selected option items
    var name: String? = null
        get() {
            var name = desc
            for (m in modifierList){
                name += "\n\t " + m.name
            }
            for (it in subItemList){
                name += "\n\t " + it.desc
            }
            for (op in optionList){
                for (o in op.optionItemList){
                    if (o.qty>0) name += "\n\t " + o.desc
                }
            }
            return name
        }

    /**
     * Clones subItemList so that adding the chosen option items does not change subItemList
     * itself. The result is then ordered by ascending seq, which fixes the order of the Condiment
     * elements.
     */
    private fun setComboCondimentsInSeq(){
        condimentList = subItemList.clone() as ArrayList<Item>
        for (op in optionList){
            for (o in op.optionItemList){
                if (o.qty>0) condimentList!!.add(o)
            }
        }
        condimentList?.sortWith(Comparator { lhs, rhs -> lhs.seq - rhs.seq})
    }

    val desc: String get() {
        // Picks the description matching the device's default language, falling back to English.
        // The chosen field must be non-null, or `!!` throws; the bare no-arg constructor leaves
        // all three null.
        when (Locale.getDefault().language) {
            Locale.CHINESE.language -> {
                return descZh!!
            }
            Locale.ENGLISH.language -> {
                return descEn!!
            }
            Locale.JAPANESE.language -> {
                return descJp!!
            }
            else -> return descEn!!
        }
    }

    /**
     * Lists modifiers only; unlike `name`, it omits sub-items and chosen options.
     */
    val nameWithModifier: String get() {
        var name:String = desc
        for (m in modifierList){
            name += "\n\t " + m.name
        }
        return name
    }

    /**
     * Sums unitPrice and each option item's unitPrice × qty; own qty, sub-items and modifiers are
     * not included. For example, 50 plus option items 10×2 and 5×0 gives 70.
     */
    fun getTotalPrice():Int{
        var totalPrice = unitPrice
        for (op in optionList){
            for (o in op.optionItemList){
                totalPrice += o.unitPrice*o.qty
            }
        }
        return totalPrice
    }

    /**
     * A serialize-then-deserialize round trip yields a copy that shares no objects with this one.
     * Every reachable Option and Modifier must be Serializable, any exception becomes a
     * RuntimeException, and callers must cast the Any result.
     */
    fun deepCopy(): Any {
        try {
            val bos = ByteArrayOutputStream(256)
            val oos = ObjectOutputStream(bos)
            oos.writeObject(this)
            oos.close()
            val `in` = ObjectInputStream(
                ByteArrayInputStream(bos.toByteArray())
            )
            return `in`.readObject()
        } catch (e: Exception) {
            throw RuntimeException("Cloning failed")
        }
    }

    /**
     * Uses the modifier list passed in, not this item's own, and writes only the checked ones,
     * each with qty 0. Sub-items receive the same list, so the checked modifiers are written again
     * after each of them. isMember selects memberPrice over unitPrice.
     */
    @Throws(Exception::class)
    fun writePointsoftXml(xs: XmlSerializer, modifierList: List<Modifier>, isMember: Boolean) {
        xs.startTag(namespace, "item")
        xs.startTag(namespace, "code")
        xs.text(this.code)
        xs.endTag(namespace, "code")
        xs.startTag(namespace, "type")
        xs.text(this.type)
        xs.endTag(namespace, "type")
        xs.startTag(namespace, "desc1")
        xs.text(this.descEn)
        xs.endTag(namespace, "desc1")
        xs.startTag(namespace, "desc2")
        xs.text(this.descZh)
        xs.endTag(namespace, "desc2")
        xs.startTag(namespace, "qty")
        xs.text(this.qty.toString())
        xs.endTag(namespace, "qty")
        xs.startTag(namespace, "unitPrice")
        if ( isMember ){
            xs.text(this.memberPrice.toString())
        } else {
            xs.text(this.unitPrice.toString())
        }

        xs.endTag(namespace, "unitPrice")

        xs.startTag(namespace, "k1")
        xs.text(this.kpid)
        xs.endTag(namespace, "k1")

        //add ask xml for pointsoft
        xs.startTag(namespace, "ableDiscount")
        // A null value is written as the text "null" here, because toString on a nullable String
        // returns that.
        xs.text(this.ableDiscount.toString())
        xs.endTag(namespace, "ableDiscount")

        xs.startTag(namespace, "ableSC")
        xs.text(this.ableSC.toString())
        xs.endTag(namespace, "ableSC")

        xs.startTag(namespace, "ableTax")
        xs.text(this.ableTax.toString())
        xs.endTag( namespace, "ableTax")

        // The item element closes before the modifiers, so each modifier is a sibling `item`, not
        // a child.
        xs.endTag(namespace, "item")

        for (m in modifierList){
            if (m.isChecked){
                xs.startTag(namespace, "item")

                xs.startTag(namespace, "code")
                xs.text(m.code)
                xs.endTag(namespace, "code")

                xs.startTag(namespace, "type")
                xs.text(m.type)
                xs.endTag(namespace, "type")

                xs.startTag(namespace, "desc1")
                xs.text(m.descEn)
                xs.endTag(namespace, "desc1")
                xs.startTag(namespace, "desc2")
                xs.text(m.descZh)
                xs.endTag(namespace, "desc2")

                xs.startTag(namespace, "qty")
                xs.text(0.toString())
                xs.endTag(namespace, "qty")

                xs.endTag(namespace, "item")
            }
        }
        for (it in subItemList){
            it.writePointsoftXml(xs, modifierList, isMember)
        }
    }

    @Throws(Exception::class)
    fun writeUCRXml(xs: XmlSerializer){
        // Reading desc here needs the locale's description to be set, or the log call throws.
        Log.d("Item", "writexml ${desc} code ${this.code} type ${this.type}")

        xs.startTag(namespace, "Item")
        xs.startTag(namespace, "ItemCode")
        xs.text(this.code)
        xs.endTag(namespace, "ItemCode")
        xs.startTag(namespace, "Quantity")
        xs.text(this.qty.toString())
        xs.endTag(namespace, "Quantity")

        // The Modifiers wrapper is written only when at least one modifier exists.
        if (modifierList.size > 0){
            xs.startTag(namespace, "Modifiers")
            for (m in modifierList){
                xs.startTag(namespace, "Modifier")
                xs.startTag(namespace, "ModifierCode")
                xs.text(m.code)
                xs.endTag(namespace, "ModifierCode")
                xs.startTag(namespace, "ModifierLookupCode")
                xs.text(m.category)
                xs.endTag(namespace, "ModifierLookupCode")
                xs.endTag(namespace, "Modifier")
            }
            xs.endTag(namespace, "Modifiers")
        }

        if (subItemList.size > 0 || optionList.size >0){
            // Must run before the loop below, which dereferences condimentList with `!!`.
            setComboCondimentsInSeq()

            xs.startTag(namespace, "Condiments")
            for (it_ in condimentList!!){
                xs.startTag(namespace, "Condiment")
                // Type "2" condiments carry only code and quantity; the other branch adds a lookup
                // code and nested modifiers.
                if (it_.type == "2"){
                    xs.startTag(namespace, "CondimentCode")
                    xs.text(it_.code)
                    xs.endTag(namespace, "CondimentCode")
                    xs.startTag(namespace, "Quantity")
                    // Condiment quantities are scaled by the parent's quantity: a condiment with
                    // qty 2 under a parent with qty 3 is written as 6.
                    xs.text((it_.qty * qty).toString())
                    xs.endTag(namespace, "Quantity")
                } else {
                    xs.startTag(namespace, "CondimentCode")
                    xs.text(it_.code)
                    xs.endTag(namespace, "CondimentCode")
                    xs.startTag(namespace, "CondimentLookupCode")
                    xs.text(it_.condimentLookUpCode)
                    xs.endTag(namespace, "CondimentLookupCode")
                    xs.startTag(namespace, "Quantity")
                    xs.text((it_.qty * qty).toString())
                    xs.endTag(namespace, "Quantity")

                    if (it_.modifierList.size > 0){
                        xs.startTag(namespace, "Modifiers")
                        for (m in it_.modifierList) {
                            xs.startTag(namespace, "Modifier")
                            xs.startTag(namespace, "ModifierCode")
                            xs.text(m.code)
                            xs.endTag(namespace, "ModifierCode")
                            xs.startTag(namespace, "ModifierLookupCode")
                            xs.text(m.category)
                            xs.endTag(namespace, "ModifierLookupCode")
                            xs.endTag(namespace, "Modifier")
                        }
                        xs.endTag(namespace, "Modifiers")
                    }
                }
                xs.endTag(namespace, "Condiment")
            }
            xs.endTag(namespace, "Condiments")
        }

        xs.endTag(namespace, "Item")
    }

    @Throws(Exception::class)
    fun writeRareXml(xs: XmlSerializer, context: Context) {
        this.writeXml(xs)
        for(it:Item in subItemList){
            it.writeXml(xs)
        }
        for(op:Option in optionList){
            // handle empty option
            var empty = true
            for(option in op.optionItemList){
                if(option.qty > 0){
                    option.writeXml(xs)
                    empty = false;
                }
            }
            // The preference is read again for every option group, not once per call.
            val followUpCode = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).
            getString(GoMenuConfig.PREF_FOLLOW_UP_CODE, GoMenuConfig.DEF_FOLLOW_UP_CODE)

            // A placeholder is written only for a group with no chosen item, and only when a
            // follow-up code is configured.
            if(!followUpCode.isNullOrEmpty() && empty ){
                // Built with the storage constructor, with type "O" and qty set to the group's
                // maxQty. Its descriptions are empty, so writeXml's desc lookup still succeeds.
                val option = Item(followUpCode, "O", "", "", "", 0, op.maxQty, "")
                option.index = op.index
                option.optionGroupCode =op.optionGroupCode
                option.writeXml(xs)
            }
        }
    }

    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    fun writeXml(xs: XmlSerializer) {
        Log.d("Item", "write xml ${desc}")
        xs.startTag(namespace, "item")
        xs.startTag(namespace, "code")
        xs.text(this.code)
        xs.endTag(namespace, "code")
        xs.startTag(namespace, "type")
        xs.text(this.type)
        xs.endTag(namespace, "type")
        xs.startTag(namespace, "desc1")
        xs.text(this.descEn)
        xs.endTag(namespace, "desc1")
        xs.startTag(namespace, "desc2")
        xs.text(this.descZh)
        xs.endTag(namespace, "desc2")
        xs.startTag(namespace, "qty")
        xs.text(this.qty.toString())
        xs.endTag(namespace, "qty")
        xs.startTag(namespace, "unitPrice")
        xs.text(this.unitPrice.toString())
        xs.endTag(namespace, "unitPrice")

        // An index of 0 is treated as absent, so totalQty is also omitted in that case.
        if(this.index != 0){
            xs.startTag(namespace, "index")
            xs.text(this.index.toString())
            xs.endTag(namespace, "index")

            xs.startTag(namespace, "totalQty")
            xs.text(this.totalQty.toString())
            xs.endTag(namespace, "totalQty")
        }

        // Only option entries, marked by type "O", carry their group code, as the placeholder in
        // writeRareXml does.
        if(this.type == "O"){
            xs.startTag(namespace, "optionGroupCode")
            xs.text(this.optionGroupCode)
            xs.endTag(namespace, "optionGroupCode")
        }

        xs.endTag(namespace, "item")

        for (m in modifierList){
            xs.startTag(namespace, "item")

            xs.startTag(namespace, "code")
            xs.text(m.code)
            xs.endTag(namespace, "code")

            xs.startTag(namespace, "type")
            xs.text(m.type)
            xs.endTag(namespace, "type")

            xs.startTag(namespace, "desc1")
            xs.text(m.descEn)
            xs.endTag(namespace, "desc1")
            xs.startTag(namespace, "desc2")
            xs.text(m.descZh)
            xs.endTag(namespace, "desc2")
            xs.startTag(namespace, "desc3")
            xs.text(m.descJp)
            xs.endTag(namespace, "desc3")

            xs.startTag(namespace, "qty")
            xs.text(m.qty.toString())
            xs.endTag(namespace, "qty")
            xs.startTag(namespace, "unitPrice")
            xs.text(m.unitPrice.toString())
            xs.endTag(namespace, "unitPrice")

            xs.endTag(namespace, "item")
        }

    }
}
