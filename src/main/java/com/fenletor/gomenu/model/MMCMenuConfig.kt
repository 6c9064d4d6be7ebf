/*
 * Wraps one Shop, which holds a shop code and its Menu.
 */
package com.fenletor.gomenu.model

data class MMCMenuConfig (
    val shop: Shop
)
