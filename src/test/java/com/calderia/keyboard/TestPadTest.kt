/*
 * Exercises the test pad end to end with real touch events. It covers typing, replacing a
 * selection, whole-unit backspace and enter in the composition zone, and switching views by key
 * and by toolbar cell. It also covers the long-press variant popup, backspace repeat while held,
 * dragging the emoji rows and placing the cursor by tapping the zone. Each test gets a fresh pad.
 * keyAt works out key centres from the layout of the keyboard's current view, so after a switch a
 * test must pick keys that exist in the new view.
 */
package com.calderia.keyboard

import android.graphics.PointF
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestPadTest {

    private val pad = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    private val zone = pad.findViewById<EditText>(R.id.compositionZone)
    /**
     * The keyboard and the toolbar are each child 0 of their container in the pad's layout.
     */
    private val keyboard = pad.findViewById<FrameLayout>(R.id.keyboardContainer).getChildAt(0) as CalderiaKeyboardView
    private val toolbar = pad.findViewById<FrameLayout>(R.id.toolbarContainer).getChildAt(0)
    private val density = pad.resources.displayMetrics.density

    private fun tapKey(pick: (KeyDef) -> Boolean) = keyboard.tapKey(pick)
    private fun keyAt(pick: (KeyDef) -> Boolean) = keyboard.keyAt(pick)
    private fun tapPua(code: String) = tapKey { it.pua == code }
    private fun tapAction(action: String) = tapKey { it.action == action }

    @Test
    fun keysTypeReplaceTheSelectionAndEditInWholeUnits() {
        // Two wrapped glyphs and a space give 4 + 4 + 1 = 9 chars.
        tapPua("U+10FF80")
        tapPua("U+10FF81")
        tapKey { it.keyType == KeyType.SPACE }
        assertEquals(glyph(0x10FF80) + glyph(0x10FF81) + " ", zone.text.toString())

        // Indices 0 to 4 select the first wrapped glyph. Typing replaces it and leaves the cursor
        // at 4, after the new glyph.
        zone.setSelection(0, 4)
        tapPua("U+10FF82")
        assertEquals(glyph(0x10FF82) + glyph(0x10FF81) + " ", zone.text.toString())
        assertEquals(4, zone.selectionStart)

        zone.setSelection(zone.text.length)
        // The first backspace takes the one-char space and the second takes the whole four-char
        // glyph before it.
        tapAction("backspace")
        tapAction("backspace")
        assertEquals(glyph(0x10FF82), zone.text.toString())

        tapAction("enter")
        assertEquals(glyph(0x10FF82) + "\n", zone.text.toString())

        // With everything selected, one backspace clears it all.
        zone.setSelection(0, zone.text.length)
        tapAction("backspace")
        assertEquals("", zone.text.toString())

        // Emoji are typed as plain surrogate pairs with no wrappers, so one backspace removes the
        // two chars of U+1F601.
        tapKey { it.targetView == "emoji" }
        tapKey { it.unicode == "U+1F600" }
        tapKey { it.unicode == "U+1F601" }
        tapAction("backspace")
        assertEquals("\uD83D\uDE00", zone.text.toString())
    }

    @Test
    fun switchKeysAndToolbarCellsChangeTheViewAndTheGearOpensSettings() {
        tapKey { it.targetView == "symbols_page1" }
        assertEquals("symbols_page1", keyboard.currentViewId)
        tapKey { it.targetView == "numpad" }
        assertEquals("numpad", keyboard.currentViewId)
        // The 7 is found on the numpad layout, because the view has just switched.
        tapKey { it.label == "7" }
        assertEquals("7", zone.text.toString())

        // Cells 3, 1 and 2 select alphabet, symbols and numpad. Cell 0 starts SettingsActivity.
        tapCell(toolbar, 3)
        assertEquals("alphabet", keyboard.currentViewId)
        tapCell(toolbar, 1)
        assertEquals("symbols_page1", keyboard.currentViewId)
        tapCell(toolbar, 2)
        assertEquals("numpad", keyboard.currentViewId)
        tapCell(toolbar, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(pad).nextStartedActivity.component!!.className)
    }

    @Test
    fun holdingAKeyWithVariantsOpensThePopupAndSlidingPicksTheOneCommitted() {
        // Sliding to x 0 before lifting commits U+10FFA2. Lifting where the key was pressed
        // commits U+10FFA0.
        val p = keyAt { it.hasVariants }
        touch(keyboard, MotionEvent.ACTION_DOWN, p.x, p.y)
        // Advancing the main looper by a second makes the press count as a hold.
        idle(1000)
        touch(keyboard, MotionEvent.ACTION_MOVE, 0f, p.y)
        touch(keyboard, MotionEvent.ACTION_UP, 0f, p.y)
        assertEquals(glyph(0x10FFA2), zone.text.toString())

        touch(keyboard, MotionEvent.ACTION_DOWN, p.x, p.y)
        idle(1000)
        touch(keyboard, MotionEvent.ACTION_UP, p.x, p.y)
        assertEquals(glyph(0x10FFA2) + glyph(0x10FFA0), zone.text.toString())
    }

    @Test
    fun holdingBackspaceRepeats() {
        repeat(6) { tapPua("U+10FF83") }
        val p = keyAt { it.action == "backspace" }
        touch(keyboard, MotionEvent.ACTION_DOWN, p.x, p.y)
        // 400 + 45 × 3 = 535 ms of hold. Four deletions then leave two of the six glyphs.
        idle(400 + 45 * 3)
        touch(keyboard, MotionEvent.ACTION_UP, p.x, p.y)
        // Four repeats while held; the lift deletes no more.
        assertEquals(glyph(0x10FF83) + glyph(0x10FF83), zone.text.toString())
    }

    @Test
    fun emojiRowsScrollByDraggingAndATapThenTypesTheKeyUnderTheFinger() {
        tapKey { it.targetView == "emoji" }
        // The drag starts three 40 dp rows below the first emoji and moves up two rows. This
        // scrolls the rows instead of typing, so the zone stays empty.
        val first = keyAt { it.unicode == "U+1F600" }
        // 40 dp is the floor that keyAt uses for row height, and the drag distances are built from
        // it.
        val rowHeight = 40 * density
        touch(keyboard, MotionEvent.ACTION_DOWN, first.x, first.y + rowHeight * 3)
        touch(keyboard, MotionEvent.ACTION_MOVE, first.x, first.y + rowHeight * 2)
        touch(keyboard, MotionEvent.ACTION_MOVE, first.x, first.y + rowHeight)
        touch(keyboard, MotionEvent.ACTION_UP, first.x, first.y + rowHeight)
        assertEquals("", zone.text.toString())
        tap(keyboard, first)
        // Two rows up: the finger is now over the first key of the third row.
        assertEquals(String(Character.toChars(0x1F610)), zone.text.toString())
    }

    @Test
    fun tappingInTheZonePutsTheCursorAfterTheTappedUnit() {
        // Three wrapped glyphs fill chars 0 to 11. x is midway between offsets 4 and 8, inside the
        // second glyph. The total padding is added to turn layout coordinates into view
        // coordinates.
        repeat(3) { tapPua("U+10FF84") }
        zone.setSelection(0)
        val layout = zone.layout
        val x = (layout.getPrimaryHorizontal(4) + layout.getPrimaryHorizontal(8)) / 2 + zone.totalPaddingLeft
        val y = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f + zone.totalPaddingTop
        tap(zone, PointF(x, y))
        // A tap inside the second glyph puts the cursor after the whole unit, at 8, and gives the
        // zone focus.
        assertEquals(8, zone.selectionStart)
        assertTrue(zone.hasFocus())
    }
}
