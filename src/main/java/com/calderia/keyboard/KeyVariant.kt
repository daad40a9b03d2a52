/*
 * A long-press alternative; a tap prefers the RTL-wrapped PUA code and falls back to the label.
 */
package com.calderia.keyboard

data class KeyVariant(val label: String, val pua: String?) {
    fun text(): String = pua?.let { wrapRtl(puaToString(it)) } ?: label
}
