package com.calderia.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

class TestActivity : AppCompatActivity(), KeyboardActionListener {

    private lateinit var compositionZone: EditText
    private lateinit var keyboardView: CalderiaKeyboardView
    private lateinit var toolbarView: CalderiaToolbarView

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the system soft keyboard hidden
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )

        setContentView(R.layout.activity_test)

        // Find the composition zone and apply the custom font
        compositionZone = findViewById(R.id.compositionZone)
        ResourcesCompat.getFont(this, R.font.calderia_pro)?.let {
            compositionZone.typeface = it
        }

        // Lock the system software IME from popping up when EditText is focused
        compositionZone.showSoftInputOnFocus = false

        // Place the cursor by glyph on a single tap
        setupGlyphAccurateCursorPlacement()

        // Share button
        findViewById<android.widget.ImageButton>(R.id.btnShare).setOnClickListener {
            CalderiaShareImage.share(this, compositionZone)
        }

        // Load preferences (haptic setting)
        val prefs = getSharedPreferences(CalderiaPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        val hapticEnabled = prefs.getBoolean(CalderiaPrefs.KEY_HAPTIC, true)

        // Build and attach the custom keyboard views to the container
        keyboardView = CalderiaKeyboardView(this).apply {
            actionListener = this@TestActivity
            this.hapticEnabled = hapticEnabled
        }
        findViewById<FrameLayout>(R.id.keyboardContainer)
            .addView(keyboardView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

        toolbarView = CalderiaToolbarView(this).apply {
            this.hapticEnabled = hapticEnabled
            onSettings = {
                startActivity(Intent(this@TestActivity, SettingsActivity::class.java))
            }
            onSwitchView = { keyboardView.switchToView(it) }
        }
        findViewById<FrameLayout>(R.id.toolbarContainer)
            .addView(toolbarView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

        // Load the keyboard layout config
        val config = KeyboardConfigLoader.load(this)
        keyboardView.setConfig(config, "alphabet")
    }

    // ── KeyboardActionListener ─────────────────────────────────────────

    override fun onText(text: String) {
        val start = compositionZone.selectionStart.coerceAtLeast(0)
        val end   = compositionZone.selectionEnd.coerceAtLeast(0)
        compositionZone.text.replace(minOf(start, end), maxOf(start, end), text)
        // Fix Arabic→Latin visual artifacts
        forceFullBidiRelayout(minOf(start, end) + text.length)
    }

    override fun onAction(action: String) {
        when (action) {
            "backspace" -> {
                val start = compositionZone.selectionStart
                val end   = compositionZone.selectionEnd
                if (start != end) {
                    compositionZone.text.delete(minOf(start, end), maxOf(start, end))
                    forceFullBidiRelayout(minOf(start, end))
                } else if (start > 0) {
                    // Use surrogate-aware boundary to delete one complete unit
                    val lookBack = compositionZone.text.subSequence(maxOf(0, start - CalderiaKeyboardEditing.MAX_WRAPPER_UNITS), start)
                    val charsToDelete = CalderiaKeyboardEditing.backspaceLength(lookBack)
                    compositionZone.text.delete(start - charsToDelete, start)
                    forceFullBidiRelayout(start - charsToDelete)
                }
            }
            "enter" -> {
                val start = compositionZone.selectionStart.coerceAtLeast(0)
                compositionZone.text.insert(start, "\n")
                forceFullBidiRelayout(start + 1)
            }
        }
    }

    override fun onSwitchView(targetView: String) {
        // Composition page handles switching internally — no action needed.
    }

    /**
     * Forces a complete internal character array copy to clear
     * invisible native Bidi boundary artifacts.
     */
    private fun forceFullBidiRelayout(cursorPos: Int) {
        val currentText = compositionZone.text
        val freshText = SpannableStringBuilder(currentText)
        compositionZone.setText(freshText, TextView.BufferType.EDITABLE)
        compositionZone.setSelection(cursorPos.coerceIn(0, compositionZone.text.length))
    }

    /**
     * Uses a GestureDetector to capture taps and places the cursor after the
     * text unit whose horizontal span on the tapped line contains the tap.
     * Passes all other touch events (long-press, scroll, fling) to the EditText.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupGlyphAccurateCursorPlacement() {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val layout = compositionZone.layout ?: return false
                val textSequence = compositionZone.text
                if (textSequence.isEmpty()) return false

                val clickedHorizontal = e.x - compositionZone.totalPaddingLeft + compositionZone.scrollX
                val clickedVertical   = e.y - compositionZone.totalPaddingTop  + compositionZone.scrollY
                val tappedLine     = layout.getLineForVertical(clickedVertical.toInt())
                    .coerceIn(0, layout.lineCount - 1)
                val lineStartIndex = layout.getLineStart(tappedLine)
                val lineEndIndex   = layout.getLineEnd(tappedLine)

                var index = lineStartIndex
                while (index < lineEndIndex) {
                    // Treat surrogate pairs / RLO-wrapped glyphs as one logical unit
                    val nextIndex = (index + CalderiaKeyboardEditing.unitLengthAt(textSequence, index))
                        .coerceAtMost(textSequence.length)
                    // The glyph's own drawn span: adjacent wrapped units form one reordered run,
                    // so the edges at their RLO and PDF marks don't bound the glyph.
                    val wrapper = if (textSequence[index] == CalderiaKeyboardEditing.RLO && nextIndex - index > 2) 1 else 0
                    val span = RectF()
                    Path().also { layout.getSelectionPath(index + wrapper, nextIndex - wrapper, it) }
                        .computeBounds(span, true)
                    if (clickedHorizontal in span.left..span.right) {
                        forceFullBidiRelayout(nextIndex)
                        return true
                    }
                    index = nextIndex
                }
                return false // let EditText handle cursor placement normally
            }
        })

        compositionZone.setOnTouchListener { view, event ->
            // Keep the composition zone focused
            view.requestFocus()
            // Give the detector first chance at the event
            val handled = detector.onTouchEvent(event)
            // For long-press / scroll / fling — pass through to EditText by
            // returning the detector result only when it consumed the tap;
            // otherwise let EditText handle the full event stream.
            if (handled) true else view.onTouchEvent(event)
        }
    }
}
