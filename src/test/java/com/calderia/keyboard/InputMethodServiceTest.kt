/*
 * Drives the keyboard's input method service the way a host app would. A plain activity holds a
 * focused EditText, and the service's input view is created and laid out. The service is then
 * started on the field's input connection. Taps land on the real toolbar and keyboard views, and
 * the tests read back what reaches the field: text, deletions and key events. They also check view
 * switches, the settings launch and the return to the alphabet on a new input. start() must run
 * first in each test, because the keyboard and toolbar fields are set only there.
 */
package com.calderia.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputMethodServiceTest {

    private val hostController = Robolectric.buildActivity(Activity::class.java).setup()
    private val host = hostController.get()
    /**
     * The field becomes the host's content and takes focus before start() binds the service to its
     * connection.
     */
    private val field = EditText(host).also { host.setContentView(it); it.requestFocus() }
    /**
     * Holds each key event the field receives as an (action, key code) pair. The listener returns
     * false, so the field still handles the event itself.
     */
    private val keys = mutableListOf<Pair<Int, Int>>()
    private val service = Robolectric.buildService(CalderiaInputMethodService::class.java).create().get()
    private lateinit var keyboard: CalderiaKeyboardView
    private lateinit var toolbar: View

    // The host's part: create the input view at the service's height and bind it to the field.
    private fun start() {
        // The casts expect a ViewGroup input view whose child 0 is the toolbar and child 1 the
        // keyboard.
        val input = service.onCreateInputView() as ViewGroup
        layOutInputView(input)
        toolbar = input.getChildAt(0)
        keyboard = input.getChildAt(1) as CalderiaKeyboardView
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        field.setOnKeyListener { _, code, event -> keys.add(event.action to code); false }
        hostController.windowFocusChanged(true)
    }

    @Test
    fun typedKeysBackspaceAndEnterReachTheBoundField() {
        start()
        keyboard.tapKey { it.pua == "U+10FF80" }
        keyboard.tapKey { it.pua == "U+10FF81" }
        keyboard.tapKey { it.pua == "U+10FF82" }
        assertEquals(glyph(0x10FF80) + glyph(0x10FF81) + glyph(0x10FF82), field.text.toString())

        keyboard.tapKey { it.action == "backspace" }
        assertEquals(glyph(0x10FF80) + glyph(0x10FF81), field.text.toString())
        // Indices 0 to 4 select the first wrapped glyph: RLO, the two-char pair and PDF. Backspace
        // then removes that whole selection.
        field.setSelection(0, 4)
        keyboard.tapKey { it.action == "backspace" }
        assertEquals(glyph(0x10FF81), field.text.toString())
        keyboard.tapKey { it.action == "enter" }
        // Advancing the main looper by 100 ms lets queued work run before the recorded key events
        // are compared.
        idle(100)
        assertEquals(listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_ENTER), keys)
    }

    @Test
    fun toolbarSwitchesViewsGearOpensSettingsAndANewInputStartsOnAlphabet() {
        // Haptics are saved as off before start(), so the keyboard built there must read the pref
        // as off.
        service.getSharedPreferences(CalderiaPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(CalderiaPrefs.KEY_HAPTIC, false).commit()
        start()
        assertFalse(keyboard.hapticEnabled)
        tapCell(toolbar, 2)
        assertEquals("numpad", keyboard.currentViewId)
        keyboard.tapKey { it.label == "7" }
        assertEquals("7", field.text.toString())

        tapCell(toolbar, 0)
        // The service has no activity task of its own, so an activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        val settings = shadowOf(service).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A new input on the same keyboard brings it back to the alphabet even though the numpad
        // was showing.
        service.onStartInputView(EditorInfo(), false)
        assertEquals("alphabet", keyboard.currentViewId)
    }
}
