/*
 * One callback per kind of key outcome, each receiving the key's string.
 */
package com.calderia.keyboard

/**
 * Receives text, actions and view switches from the keyboard views.
 */
interface KeyboardActionListener {
    fun onText(text: String)
    fun onAction(action: String)
    fun onSwitchView(targetView: String)
}
