/*
 * Declares two callbacks an implementer receives, each given a position with its data.
 */
package com.fenletor.gomenu.freeflow

import java.util.ArrayList

interface FlowOnClickListener {
    fun buildMenuPager(categories: ArrayList<String>, position: Int)
    fun setLayout(page: Page, position: Int)
}
