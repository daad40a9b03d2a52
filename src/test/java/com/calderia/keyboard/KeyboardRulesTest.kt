/*
 * Pins the keyboard's text rules without any views. It covers how far backspace reaches, how wide
 * the unit at an index is, what text and glyph each key kind gives, and how the layout loader
 * reads views, rows and widths. A glyph typed from a private-use code is wrapped as RLO, the code
 * point and PDF, four chars in all. The last test loads a JSON layout from a temporary zip, served
 * through a ContextWrapper whose getAssets returns an AssetManager pointed at that zip.
 */
package com.calderia.keyboard

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class KeyboardRulesTest {

    private val rlo = "\u202E"
    private val pdf = "\u202C"
    /**
     * The surrogate pair is two chars, so a wrapped glyph is 1 + 2 + 1 = 4.
     */
    private val pair = "\uDBFF\uDF80" // U+10FF80

    @Test
    fun backspaceTakesTheLongestWholeUnitBeforeTheCursor() {
        // a, RLO, pair, PDF: the wrapped glyph is the last four chars, and the a before it stays.
        assertEquals(4, CalderiaKeyboardEditing.backspaceLength("a$rlo$pair$pdf"))
        // RLO b PDF also counts as one three-char unit, even though b is a plain letter.
        assertEquals(3, CalderiaKeyboardEditing.backspaceLength("xy${rlo}b$pdf"))
        assertEquals(2, CalderiaKeyboardEditing.backspaceLength("a$pair"))
        // A PDF with no RLO before its glyph is deleted alone, one char.
        assertEquals(1, CalderiaKeyboardEditing.backspaceLength("b$pdf"))
        // A low surrogate with nothing before it is one char.
        assertEquals(1, CalderiaKeyboardEditing.backspaceLength("\uDF80"))
    }

    @Test
    fun unitAtAnIndexKeepsWrappersAndPairsWhole() {
        // Laid out as 0 RLO, 1–2 pair, 3 PDF, 4 RLO, 5 b, 6 PDF, 7–8 pair, 9 RLO, 10 c; length 11.
        val text = "$rlo$pair${pdf}${rlo}b$pdf$pair${rlo}c"
        // Index 0 starts the wrapped pair (4), index 4 starts RLO b PDF (3), and index 7 is the
        // bare pair (2).
        assertEquals(4, CalderiaKeyboardEditing.unitLengthAt(text, 0))
        assertEquals(3, CalderiaKeyboardEditing.unitLengthAt(text, 4))
        assertEquals(2, CalderiaKeyboardEditing.unitLengthAt(text, 7))
        // An RLO with no PDF after its glyph is a unit of its own.
        assertEquals(1, CalderiaKeyboardEditing.unitLengthAt(text, 9))
        // At index 11, the text's end, the result is 1 and not 0.
        assertEquals(1, CalderiaKeyboardEditing.unitLengthAt(text, text.length))
    }

    @Test
    fun keyTextAndGlyphFollowTheirPrecedence() {
        // With both codes set, pua wins and is wrapped in RLO and PDF for typing. The glyph shown
        // is the bare pair.
        val both = KeyDef(KeyType.CHAR, label = "l", pua = "U+10FF80", unicode = "U+0041")
        assertEquals("$rlo$pair$pdf", both.text())
        assertEquals(pair, both.displayGlyph())
        // Without pua, the U+ hex of unicode is decoded. With neither code, the label is typed.
        assertEquals("A", KeyDef(KeyType.CHAR, label = "l", unicode = "U+0041").text())
        assertEquals("l", KeyDef(KeyType.CHAR, label = "l").text())
        // A code that is not hexadecimal is kept as it is.
        assertEquals("zz", KeyDef(KeyType.CHAR, label = "l", unicode = "zz").text())

        // Space types one space but shows its own label glyph. Action keys type nothing.
        val space = KeyDef(KeyType.SPACE, label = "space")
        assertEquals(" ", space.text())
        assertEquals(CalderiaGlyphs.SPACE_LABEL, space.displayGlyph())
        assertEquals("", KeyDef(KeyType.ACTION, action = "enter", label = "enter").text())

        // Switch keys type nothing. Their glyph depends on the target: symbols_page1 and alphabet
        // get fixed glyphs, while numpad keeps its label.
        val toSymbols = KeyDef(KeyType.SWITCH_VIEW, label = "?", targetView = "symbols_page1")
        assertEquals("", toSymbols.text())
        assertEquals(CalderiaGlyphs.SYMBOLS_SWITCH, toSymbols.displayGlyph())
        assertEquals(CalderiaGlyphs.ALPHABET_SWITCH,
            KeyDef(KeyType.SWITCH_VIEW, label = "a", targetView = "alphabet").displayGlyph())
        assertEquals("123", KeyDef(KeyType.SWITCH_VIEW, label = "123", targetView = "numpad").displayGlyph())
    }

    @Test
    fun shippedLayoutPinsTheSpaceRowAsTheBottomBar() {
        // The shipped layout must have exactly these four views. In each view, the only row with a
        // space key is the bottom bar, and rows lists it after the content rows.
        val config = KeyboardConfigLoader.load(RuntimeEnvironment.getApplication())
        assertEquals(setOf("alphabet", "symbols_page1", "numpad", "emoji"), config.views.keys)
        for (view in config.views.values) {
            assertTrue(view.bottomBar!!.keys.any { it.keyType == KeyType.SPACE })
            assertTrue(view.contentRows.none { row -> row.keys.any { it.keyType == KeyType.SPACE } })
            assertEquals(view.contentRows + view.bottomBar, view.rows)
        }
        // An unknown view id gives null rather than an error.
        assertNull(config.view("missing"))
    }

    @Test
    fun widthFallsBackToOneAndARowWithoutSpaceHasNoBar() {
        // Writes a one-entry zip holding assets/layout.json with one view, v, and one row of four
        // keys.
        val zip = File.createTempFile("layout", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/layout.json"))
            it.write(("""{"layout_views": {"v": {"rows": [{"keys": [""" +
                """{"label": "a", "width": 0}, {"label": "b", "width": -2}, {"label": "c"}, {"label": "d", "width": 2.5}]}]}}}""").toByteArray())
        }
        // The AssetManager is built by reflection and given the zip's path. The wrapper context
        // returns it, so load reads this JSON instead of the shipped layout.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        assets.addAssetPath(zip.path)
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        // The JSON has no title, so the view's id v becomes its title.
        val view = KeyboardConfigLoader.load(context, "layout.json").view("v")!!
        assertEquals("v", view.title)
        // No key is a space, so no bottom bar is split off and the one row stays a content row.
        assertNull(view.bottomBar)
        // Widths 0 and -2 fall back to 1.0, the missing width is 1.0, and 2.5 is kept as given.
        assertEquals(listOf(1.0, 1.0, 1.0, 2.5), view.contentRows.single().keys.map { it.width })
    }
}
