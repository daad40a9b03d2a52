/*
 * Draws a four-cell toolbar and turns taps into callbacks. On each size change, onSizeChanged
 * rebuilds cellRects as four equal slices of the width. onDraw and onTouchEvent both read that
 * same list by index, so index 0 is the gear, 1 symbols, 2 mountain and 3 alphabet, and actions
 * must keep that order. Until the first layout the list is empty, so nothing is drawn and no tap
 * finds a cell.
 */
package com.calderia.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The toolbar strip above the keyboard's letter rows — four equal cells:
 *
 *  - left         : settings gear
 *  - centre-left  : switch to the symbols view
 *  - centre-right : mountain icon, switches to the numpad view
 *  - right        : switch back to the alphabet view
 *
 * The gear and mountain are drawn on a Canvas with stroke paths; the two
 * switch cells use glyphs from the Calderia font.
 */
class CalderiaToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Run by the first cell's action; while null, a tap there only gives haptic feedback.
     */
    var onSettings: (() -> Unit)? = null
    /** Called with the target view id when a switch-view icon is tapped. */
    var onSwitchView: ((String) -> Unit)? = null
    /**
     * Read on every tap that lands in a cell, before its action runs.
     */
    var hapticEnabled: Boolean = true

    private val typeface = ResourcesCompat.getFont(context, R.font.calderia_pro)
    private val iconColor = ContextCompat.getColor(context, R.color.muted_foreground)

    /**
     * Shared by the gear and mountain drawings; the width is in dp, so 1.6 at density 2 becomes
     * 3.2 px.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = dp(1.6f)
        color = iconColor
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@CalderiaToolbarView.typeface
        textAlign = Paint.Align.CENTER
        textSize = dp(15f)
        color = iconColor
    }

    private val cellRects = ArrayList<RectF>(4)
    // Order matches the visual left-to-right order: gear, symbols, mountain, alphabet.
    private val actions: List<() -> Unit> = listOf(
        { onSettings?.invoke() },
        { onSwitchView?.invoke("symbols_page1") },
        { onSwitchView?.invoke("numpad") },
        { onSwitchView?.invoke("alphabet") })

    // Force LTR so the cells keep their left-to-right order in any host layout direction.
    init { layoutDirection = LAYOUT_DIRECTION_LTR }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cellRects.clear()
        // Cells share edges; for example w = 1080 gives 270 px cells spanning 0–270, 270–540,
        // 540–810 and 810–1080.
        val each = w / 4f
        for (i in 0 until 4) {
            cellRects.add(RectF(i * each, 0f, (i + 1) * each, h.toFloat()))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing before the first size change, when the cells do not exist yet.
        if (cellRects.size < 4) return

        drawGear(canvas, cellRects[0])
        drawGlyphLabel(canvas, cellRects[1], CalderiaGlyphs.SYMBOLS_SWITCH)
        drawMountain(canvas, cellRects[2])
        drawGlyphLabel(canvas, cellRects[3], CalderiaGlyphs.ALPHABET_SWITCH)
    }

    private fun drawGlyphLabel(canvas: Canvas, cell: RectF, glyph: String) {
        val metrics = textPaint.fontMetrics
        // Ascent is negative and descent positive, so this centres the glyph box vertically; for
        // example ascent −14 and descent 4 give a baseline of centerY + 5.
        val baseline = cell.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(glyph, cell.centerX(), baseline, textPaint)
    }

    /** Settings gear: a hub, a ring and eight teeth pointing outward from the ring. */
    private fun drawGear(canvas: Canvas, cell: RectF) {
        val cx = cell.centerX()
        val cy = cell.centerY()
        // For a 100 px cell the radius is 16, the hub 6.72 and the teeth run from 16 to 24.8.
        val radius = cell.height() * 0.16f

        canvas.drawCircle(cx, cy, radius * 0.42f, strokePaint)  // hub
        canvas.drawCircle(cx, cy, radius, strokePaint)          // ring

        val toothInner = radius
        val toothOuter = radius + radius * 0.55f
        val toothCount = 8
        for (i in 0 until toothCount) {
            // The angle steps by 45° from the 3 o'clock position; canvas y grows downward, so the
            // teeth are laid out clockwise.
            val angle = 2.0 * PI * i / toothCount
            val x1 = cx + (toothInner * cos(angle)).toFloat()
            val y1 = cy + (toothInner * sin(angle)).toFloat()
            val x2 = cx + (toothOuter * cos(angle)).toFloat()
            val y2 = cy + (toothOuter * sin(angle)).toFloat()
            canvas.drawLine(x1, y1, x2, y2, strokePaint)
        }
    }

    /** Two mountain peaks — drawn as a simple path, single color, outline only. */
    private fun drawMountain(canvas: Canvas, cell: RectF) {
        val cx = cell.centerX()
        val cy = cell.centerY()
        // For a 100 px cell, half is 30 and peak 20, so the base sits at cy + 10, the right apex
        // at cy − 20 and the lower left apex at cy − 7.
        val half = cell.height() * 0.3f
        val peak = cell.height() * 0.2f
        val baselineY = cy + peak * 0.5f

        val path = Path().apply {
            moveTo(cx - half * 0.15f, baselineY)
            lineTo(cx + half * 0.55f, cy - peak)
            lineTo(cx + half * 1.15f, baselineY)
        }
        canvas.drawPath(path, strokePaint)

        val innerPath = Path().apply {
            moveTo(cx - half * 1.15f, baselineY)
            lineTo(cx - half * 0.35f, cy - peak * 0.35f)
            lineTo(cx + half * 0.45f, baselineY)
        }
        canvas.drawPath(innerPath, strokePaint)

        canvas.drawLine(cx - half * 1.15f, baselineY, cx + half * 1.15f, baselineY, strokePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for every event, including ACTION_DOWN, keeps the gesture coming to this
        // view; only the final up fires an action.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        // RectF.contains excludes the right edge, so a tap on a shared edge goes to the right-hand
        // cell; lifting outside every cell gives −1 and does nothing.
        val cellIndex = cellRects.indexOfFirst { it.contains(event.x, event.y) }
        if (cellIndex >= 0) {
            if (hapticEnabled) performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            actions.getOrNull(cellIndex)?.invoke()
        }
        return true
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
