/*
 * Builds the input view as a toolbar strip stacked over the key area and turns key callbacks into
 * edits on the current input connection. onCreateInputView loads the config, reads the haptic
 * preference and wires both views. onStartInputView resets the keys to the alphabet view.
 * Backspace uses CalderiaKeyboardEditing so that wrapped glyphs and surrogate pairs are deleted
 * whole.
 */
package com.calderia.keyboard

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

class CalderiaInputMethodService : InputMethodService(), KeyboardActionListener {

    private lateinit var keyboardView: CalderiaKeyboardView
    private lateinit var toolbarView: CalderiaToolbarView
    private var config: KeyboardConfig? = null

    override fun onCreateInputView(): View {
        // Kept nullable: when the loader yields null, the setConfig call below is skipped and the
        // key view gets no config.
        config = KeyboardConfigLoader.load(this)

        // Haptics default to on when the preference was never written, and the value is read once
        // each time the input view is created and handed to both views.
        val haptic = getSharedPreferences(CalderiaPrefs.PREFS_NAME, MODE_PRIVATE)
            .getBoolean(CalderiaPrefs.KEY_HAPTIC, true)
        keyboardView = CalderiaKeyboardView(this).apply {
            actionListener = this@CalderiaInputMethodService
            hapticEnabled = haptic
        }
        toolbarView = CalderiaToolbarView(this).apply {
            hapticEnabled = haptic
            onSettings = { openSettings() }
            // A toolbar switch first changes the key view, then calls this service's onSwitchView.
            onSwitchView = { targetView ->
                keyboardView.switchToView(targetView)
                this@CalderiaInputMethodService.onSwitchView(targetView)
            }
        }

        val kbLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(KEYBOARD_HEIGHT_DP).toInt())
        val tbLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(TOOLBAR_HEIGHT_DP).toInt())

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setBackgroundColor(ContextCompat.getColor(this@CalderiaInputMethodService, R.color.keyboard_bg))
            // The 40dp toolbar plus the 280dp keys gives the 320dp root height.
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, dp(320f).toInt())
            addView(toolbarView, tbLayoutParams)
            addView(keyboardView, kbLayoutParams)
        }

        config?.let { keyboardView.setConfig(it, "alphabet") }

        return root
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Relies on onCreateInputView having run first, since reading the lateinit keyboardView
        // before it is set throws.
        keyboardView.switchToView("alphabet")
    }

    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onText(text: String) {
        val ic = currentInputConnection ?: return
        ic.commitText(text, 1)
    }

    override fun onAction(action: String) {
        val ic = currentInputConnection ?: return
        when (action) {
            "backspace" -> {
                // A non-empty selection is replaced by empty text, so the whole selection goes.
                // Otherwise at most 4 units before the cursor are read; for RLO + 'x' + PDF,
                // backspaceLength returns 3. A null read becomes empty text, which deletes 1 unit.
                val selected = ic.getSelectedText(0)
                if (!selected.isNullOrEmpty()) {
                    ic.commitText("", 1)
                } else {
                    val before = ic.getTextBeforeCursor(CalderiaKeyboardEditing.MAX_WRAPPER_UNITS, 0) ?: ""
                    ic.deleteSurroundingText(CalderiaKeyboardEditing.backspaceLength(before), 0)
                }
            }
            "enter" -> {
                // Both down and up are sent so the editor sees a complete Enter press.
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
        }
    }

    override fun onSwitchView(targetView: String) {
    }

    /**
     * Converts dp to pixels, for example 280dp at density 2.5 gives 700px. Callers truncate the
     * result with toInt.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    companion object {
        private const val TOOLBAR_HEIGHT_DP = 40f
        private const val KEYBOARD_HEIGHT_DP = 280f
    }
}
