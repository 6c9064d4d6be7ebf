/*
 * Callback that receives the list position of a tapped category.
 */
package com.fenletor.gomenu.adapter

interface CategoryClickListener {
    fun onClick(pos: Int)
}
