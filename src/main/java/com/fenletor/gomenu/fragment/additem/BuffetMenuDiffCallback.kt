/*
 * Tells RecyclerView's DiffUtil how two snapshots of item lists line up. An item counts as the
 * same row when its category matches. Its contents count as unchanged when both items serialize to
 * identical JSON strings.
 */
package com.fenletor.gomenu.fragment.additem

import android.support.v7.util.DiffUtil

import com.google.gson.Gson
import com.fenletor.gomenu.shoppingcart.Item

import java.util.ArrayList

class BuffetMenuDiffCallback(private val oldData: ArrayList<Item>, private val newData: ArrayList<Item>) :
        DiffUtil.Callback() {

    private val gson = Gson()

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Matching is by category alone. Two items of one category at these positions are treated
        // as one row that may have changed.
        return oldData[oldItemPosition].category == newData[newItemPosition].category
    }

    override fun getOldListSize(): Int {
        return oldData.size
    }

    override fun getNewListSize(): Int {
        return newData.size
    }

    // Contents are compared through their JSON form
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Only called for pairs that areItemsTheSame accepted. Differing strings make DiffUtil
        // report a change at that row rather than a removal and insert.
        return gson.toJson(oldData[oldItemPosition]) ==
                gson.toJson(newData[newItemPosition])
    }
}
