package com.calderia.keyboard

object CalderiaGlyphs {
    // Key label for the symbols/punctuation view.
    val SYMBOLS_SWITCH = "\u061f" + listOf("U+10FF7F", "U+10FF7E", "U+10FF7D").joinToString("") { puaToString(it) }

    // Key label for the alphabet view.
    val ALPHABET_SWITCH = listOf("U+10FF9E", "U+10FF9D", "U+10FF9C").joinToString("") { puaToString(it) }

    // Spacebar label, glyphs joined in reversed order.
    val SPACE_LABEL = listOf("U+10FF9C", "U+10FFCC", "U+10FF8D", "U+10FF9D", "U+10FF9C", "U+10FF9A")
        .map { puaToString(it) }
        .reversed()
        .joinToString("")
}
