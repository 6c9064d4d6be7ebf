/*
 * Lists three app modes, each carrying an integer code from 1 to 3.
 */
package com.fenletor.gomenu.model

enum class GoMenuMode(val mode: Int) {
    Menu(1),
    PreOrder(2),
    MenuBoard(3);

}
