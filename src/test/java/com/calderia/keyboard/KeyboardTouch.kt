package com.calderia.keyboard

import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Real touch events on the keyboard views, at the key centres that the layout's rules give, and
// the host's layout of the service's input view.

fun glyph(code: Int) = "\u202E" + String(Character.toChars(code)) + "\u202C"

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun touch(view: View, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
}

fun tap(view: View, p: PointF) {
    touch(view, MotionEvent.ACTION_DOWN, p.x, p.y)
    touch(view, MotionEvent.ACTION_UP, p.x, p.y)
}

// Centre of the first key of the keyboard's current view that matches.
fun CalderiaKeyboardView.keyAt(pick: (KeyDef) -> Boolean): PointF {
    val view = KeyboardConfigLoader.load(context).view(currentViewId)!!
    val density = resources.displayMetrics.density
    val w = width.toFloat()
    val h = height.toFloat()
    val barTop = h - 64 * density
    val rowHeight = maxOf(barTop / view.contentRows.size, 40 * density)
    view.rows.forEachIndexed { r, row ->
        val i = row.keys.indexOfFirst(pick)
        if (i < 0) return@forEachIndexed
        val before = row.keys.take(i).sumOf { it.width } + row.keys[i].width / 2
        val x = (before / row.keys.sumOf { it.width } * w).toFloat()
        val y = if (row === view.bottomBar) (barTop + h) / 2 else (r + 0.5f) * rowHeight
        return PointF(if (row.mirror) w - x else x, y)
    }
    throw AssertionError("no such key in $currentViewId")
}

fun CalderiaKeyboardView.tapKey(pick: (KeyDef) -> Boolean) = tap(this, keyAt(pick))

// Taps the toolbar's cell: 0 gear, 1 symbols, 2 numpad, 3 alphabet.
fun tapCell(toolbar: View, cell: Int) = tap(toolbar, PointF(toolbar.width / 4f * (cell + 0.5f), toolbar.height / 2f))

// Lays the service's input view out across the screen at its own height, as the host does.
fun layOutInputView(input: View) {
    input.measure(
        View.MeasureSpec.makeMeasureSpec(input.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(input.layoutParams.height, View.MeasureSpec.EXACTLY))
    input.layout(0, 0, input.measuredWidth, input.measuredHeight)
}
