/*
 * Layout views keyed by id; view returns null for an unknown id.
 */
package com.calderia.keyboard

data class KeyboardConfig(
    val views: Map<String, LayoutView>
) {
    fun view(id: String): LayoutView? = views[id]
}
