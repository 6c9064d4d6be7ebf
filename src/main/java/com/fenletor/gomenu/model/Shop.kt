/*
 * Pairs a shop code with the Menu it holds.
 */
package com.fenletor.gomenu.model

data class Shop (
    val code: String,
    val menu: Menu
)
