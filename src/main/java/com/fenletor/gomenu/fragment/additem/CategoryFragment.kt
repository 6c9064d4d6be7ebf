/*
 * Shows one tab per category above a two-row, sideways-scrolling grid of the items in the selected
 * category. newInstance hands in the categories, the items and a mode; onCreate restores them when
 * the system recreates the fragment. onViewCreated builds the tabs and fills curItemList for the
 * first category before creating the adapter. Each tab selection refills that same list and then
 * asks the adapter to redraw. Leaving the activity clears the shopping cart helper and shows all
 * badge views again.
 */
package com.fenletor.gomenu.fragment.additem

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.fenletor.gomenu.R
import com.fenletor.gomenu.adapter.MoumouclubMenuAdapter
import com.fenletor.gomenu.core.GoMenuUIManager
import com.fenletor.gomenu.shoppingcart.Category
import com.fenletor.gomenu.shoppingcart.Item
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper

import kotlin.jvm.JvmStatic

class CategoryFragment : Fragment() {

    /**
     * Passed to the adapter once, then only cleared and refilled in getItemListByCode, never
     * reassigned.
     */
    var curItemList = arrayListOf<Item>()

    lateinit var categoryList: List<Category>
    lateinit var itemList: List<Item>
    /**
     * Passed unchanged to the adapter's setMode; it is 0 unless newInstance or the arguments
     * supply another value.
     */
    var mode = 0

    lateinit var adapter: MoumouclubMenuAdapter

    /**
     * The lateinit fields are set here, before any view exists, because onViewCreated reads
     * categoryList and itemList straight away. They are kept in the arguments too (categories by
     * id and name, the only fields read here), so onCreate sets them again in a fragment the
     * system recreates.
     */
    companion object {
        @JvmStatic
        fun newInstance(selectedCategoryList: List<Category>, orderedList: List<Item>, mode: Int): CategoryFragment {
            val fr = CategoryFragment()
            fr.categoryList = selectedCategoryList
            fr.itemList = orderedList
            fr.mode = mode
            val args = Bundle()
            args.putStringArrayList("categoryIds", ArrayList(selectedCategoryList.map { it.id }))
            args.putStringArrayList("categoryNames", ArrayList(selectedCategoryList.map { it.name }))
            args.putSerializable("itemList", ArrayList(orderedList))
            args.putInt("mode", mode)
            fr.arguments = args
            return fr
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Still uninitialized only when newInstance did not run on this instance, which is the
        // recreated case where only the arguments survive.
        if (!this::categoryList.isInitialized) {
            val names = arguments!!.getStringArrayList("categoryNames")!!
            // Pairs the two argument lists by index, so ids[i] and names[i] must describe the same
            // category.
            categoryList = arguments!!.getStringArrayList("categoryIds")!!.mapIndexed { i, id -> Category(names[i]).also { it.id = id } }
            @Suppress("UNCHECKED_CAST")
            itemList = arguments!!.getSerializable("itemList") as List<Item>
            mode = arguments!!.getInt("mode")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        view.findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tabs are added in list order, so a tab's position is its index in categoryList, which
        // onTabSelected relies on.
        for (category in categoryList) {
            this.view!!.findViewById<TabLayout>(R.id.tablayout_category)
                .addTab(this.view!!.findViewById<TabLayout>(R.id.tablayout_category).newTab().setText(category.name))
        }

        with(this.view!!.findViewById<RecyclerView>(R.id.recyclerView_category)) {
            // Two rows that scroll horizontally.
            layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false)
        }

        // The first category is shown initially, so categoryList must not be empty here.
        getItemListByCode(categoryList[0].id)

        adapter = MoumouclubMenuAdapter(curItemList, activity)

        adapter.setMode(mode)

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView_category).adapter = adapter

        this.view!!.findViewById<TabLayout>(R.id.tablayout_category)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    var position = tab.position
                    Log.d("filter", position.toString())

                    // Position 2 selects categoryList[2], whose id filters the items.
                    var curCategoryCode = categoryList[position].id

                    Log.d("curCategoryCode", curCategoryCode.toString())

                    getItemListByCode(curCategoryCode)

                    Log.d("curItemList", Gson().toJson(curItemList))

                    // The whole list is redrawn because its contents were replaced in place.
                    adapter.notifyDataSetChanged()
                }
            })

    }

    override fun onDetach() {
        super.onDetach()
        // Detaching from the activity empties ShoppingCartHelper.
        ShoppingCartHelper.clear()
        GoMenuUIManager.showAllBadgeView(activity)
    }

    /**
     * Keeps itemList order and compares the code and each item's category ignoring case. For
     * example, the code "soup" matches the category "Soup". If no item matches, curItemList ends
     * up empty.
     */
    fun getItemListByCode(curCategoryCode: String) {
        if (!curItemList.isEmpty()) {
            curItemList.clear()
        }
        for (item in itemList) {
            if (curCategoryCode.equals(item.category, true)) {
                curItemList.add(item)
            }
        }
    }
}
