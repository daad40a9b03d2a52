/*
 * Describes one layout key and derives two strings from it: the text a tap injects and the glyph
 * drawn on the key, picked from the PUA code, the Unicode code, the target view or the label.
 */
package com.calderia.keyboard

data class KeyDef(
    val keyType: KeyType,
    val action: String? = null,
    /** Fallback label when no glyph code is set. */
    val label: String,
    /** Private-use-area code, converted with puaToString. */
    val pua: String? = null,
    /** Unicode code, converted with puaToString. */
    val unicode: String? = null,
    val targetView: String? = null,
    val width: Double = 1.0,
    val longPressVariants: List<KeyVariant> = emptyList(),
    val mirror: Boolean = false
) {
    val hasVariants: Boolean get() = longPressVariants.isNotEmpty()

    /** The single glyph/label this key injects on a plain tap. */
    fun text(): String = when (keyType) {
        // The PUA code wins over the Unicode code, which wins over the label; only the PUA result
        // is passed through wrapRtl.
        KeyType.CHAR -> fromPua()
            ?: fromUnicode()
            ?: label
        KeyType.SPACE -> fromUnicode() ?: " "
        KeyType.ACTION -> fromUnicode() ?: ""
        // Switch-view keys inject nothing; their effect comes from targetView.
        KeyType.SWITCH_VIEW -> ""
    }

    /** Glyph to actually draw on this key, independent of what [text] injects. */
    fun displayGlyph(): String = when {
        keyType == KeyType.SWITCH_VIEW && targetView == "symbols_page1" -> CalderiaGlyphs.SYMBOLS_SWITCH
        keyType == KeyType.SWITCH_VIEW && targetView == "alphabet" -> CalderiaGlyphs.ALPHABET_SWITCH
        // Unlike text, the drawn glyph is not wrapped by wrapRtl.
        pua != null && keyType == KeyType.CHAR -> puaToString(pua)
        unicode != null && keyType == KeyType.CHAR -> puaToString(unicode)
        keyType == KeyType.SPACE -> CalderiaGlyphs.SPACE_LABEL
        else -> label
    }

    private fun fromPua(): String? = pua?.let { wrapRtl(puaToString(it)) }

    private fun fromUnicode(): String? = unicode?.let { puaToString(it) }
}
