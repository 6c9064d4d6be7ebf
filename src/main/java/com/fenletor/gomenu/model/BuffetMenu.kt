/*
 * Holds a buffet menu's name with its item codes and category codes as string arrays.
 */
package com.fenletor.gomenu.model

data class BuffetMenu(
    val name: String,
    val itemCodes: Array<String>,
    val categoryCodes: Array<String>
)
