package com.calderia.keyboard

// Some committed glyphs are wrapped as RLO + glyph + PDF; these helpers measure such wrapped
// units and surrogate pairs so editing removes or keeps them whole.
object CalderiaKeyboardEditing {

    // Longest cursor-adjacent unit: RLO + surrogate pair + PDF = 4 UTF-16 units.
    const val MAX_WRAPPER_UNITS = 4

    const val RLO = '\u202E' // U+202E right-to-left override
    const val PDF = '\u202C' // U+202C pop directional formatting

    // Code units to delete before the cursor.
    fun backspaceLength(textBeforeCursor: CharSequence): Int = when {
        // Longest, try first: RLO + surrogate pair + PDF.
        textBeforeCursor.length >= 4 &&
            textBeforeCursor[textBeforeCursor.length - 1] == PDF &&
            textBeforeCursor[textBeforeCursor.length - 2].isLowSurrogate() &&
            textBeforeCursor[textBeforeCursor.length - 3].isHighSurrogate() &&
            textBeforeCursor[textBeforeCursor.length - 4] == RLO -> 4
        // RLO + single code unit + PDF.
        textBeforeCursor.length >= 3 &&
            textBeforeCursor[textBeforeCursor.length - 1] == PDF &&
            textBeforeCursor[textBeforeCursor.length - 3] == RLO -> 3
        // Plain surrogate pair.
        textBeforeCursor.length >= 2 &&
            textBeforeCursor[textBeforeCursor.length - 1].isLowSurrogate() &&
            textBeforeCursor[textBeforeCursor.length - 2].isHighSurrogate() -> 2
        else -> 1
    }

    // Length of the unit starting at index, keeping RLO + glyph + PDF wrappers and surrogate
    // pairs whole.
    fun unitLengthAt(text: CharSequence, index: Int): Int {
        val n = text.length
        if (index >= n) return 1
        // RLO + one code point + PDF counts as a single unit.
        if (text[index] == RLO) {
            val i1 = index + 1
            if (i1 < n) {
                val i2 = i1 + 1
                val targetLen = if (text[i1].isHighSurrogate() && i2 < n && text[i2].isLowSurrogate()) 2 else 1
                val pdfIndex = i1 + targetLen
                if (pdfIndex < n && text[pdfIndex] == PDF) return 1 + targetLen + 1
            }
        }
        if (text[index].isHighSurrogate() && index + 1 < n && text[index + 1].isLowSurrogate()) return 2
        return 1
    }
}
