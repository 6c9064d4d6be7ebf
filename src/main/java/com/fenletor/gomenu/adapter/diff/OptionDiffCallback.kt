/*
 * DiffUtil callback over the item lists of two Option objects. Items are the same when their codes
 * match. Their contents are equal only when Gson serializes them to identical JSON, so any
 * difference in a serialized field counts as a change.
 */
package com.fenletor.gomenu.adapter.diff

import android.support.v7.util.DiffUtil

import com.google.gson.Gson
import com.fenletor.gomenu.shoppingcart.Option

class OptionDiffCallback(private val old: Option, private val new: Option) : DiffUtil.Callback() {

    private val gson = Gson()

    override fun getOldListSize(): Int = old.optionItemList.size

    override fun getNewListSize(): Int = new.optionItemList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old.optionItemList[oldItemPosition].code == new.optionItemList[newItemPosition].code
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return gson.toJson(old.optionItemList[oldItemPosition]) == gson.toJson(new.optionItemList[newItemPosition])
    }
}
