/*
 * Holds a menu name with its buffet menus; the generated equals compares the array by reference.
 */
package com.fenletor.gomenu.model

data class Menu (
    val name: String,
    val buffetMenus: Array<BuffetMenu>
)
