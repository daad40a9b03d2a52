/*
 * Lays out, draws and handles touch for a keyboard whose keys come from a KeyboardConfig.
 * setConfig or switchToView picks a view, and layoutCurrentRows turns its rows into key rectangles
 * in rowRects and bottomBarKeys, which onDraw paints and findKeyAt hit-tests. Touch events flow
 * through handleDown, handleMove and handleUp, which share pressedKey, the scroll state and two
 * delayed runnables. A tap reaches actionListener only when the finger lifts on the key it went
 * down on. Keys with variants open a popup after the long-press timeout, where horizontal finger
 * movement picks the variant committed on release, and backspace repeats while held.
 */
package com.calderia.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

class CalderiaKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Receives text, actions and view switches; while null, keys still press and draw but every
     * dispatch is skipped.
     */
    var actionListener: KeyboardActionListener? = null
    /**
     * Checked on every key down by performKeyHaptic.
     */
    var hapticEnabled: Boolean = true

    /**
     * While null, layoutCurrentRows returns right after clearing, so the view shows and hits no
     * keys.
     */
    private var config: KeyboardConfig? = null
    /**
     * drawKey also reads this to shrink character labels in the "emoji" view.
     */
    var currentViewId: String = "alphabet"
        private set

    /** One entry per content row, in display order. */
    private val rowRects = ArrayList<List<Pair<KeyDef, RectF>>>()
    /** Bottom bar keys (pinned, not scrollable). */
    private var bottomBarKeys = ArrayList<Pair<KeyDef, RectF>>()
    /**
     * The y where the pinned bar starts; it equals the view height when the view has no bar. It
     * splits hit-testing between bar and content and bounds the content clip.
     */
    private var bottomBarTop = 0f

    private val typeface = ResourcesCompat.getFont(context, R.font.calderia_pro)

    // Colors
    private val keyBgDefault = ContextCompat.getColor(context, R.color.key_bg_default)
    private val keyBgAction = ContextCompat.getColor(context, R.color.key_bg_action)
    private val keyBgPressed = ContextCompat.getColor(context, R.color.key_bg_pressed)
    private val keyBgSpecial = ContextCompat.getColor(context, R.color.key_bg_special)
    private val textPrimary = ContextCompat.getColor(context, R.color.text_primary)
    private val textOnSpecial = ContextCompat.getColor(context, R.color.text_on_special)

    /**
     * One paint is shared by all key backgrounds, and its colour is reset before each key is
     * drawn.
     */
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@CalderiaKeyboardView.typeface
        textAlign = Paint.Align.CENTER
    }
    /** Stroke paint used for the drawn enter and backspace icons. */
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = dp(2.4f)
    }

    /**
     * Each key is inset by this on every side, so neighbouring keys show a gap of twice this;
     * findKeyAt grows rects back by the same amount so taps in the gap still land.
     */
    private val keyPadding = dp(3f)
    private val cornerRadius = dp(12f)

    // Pressed state / interaction
    private var pressedKey: KeyDef? = null
    private var pressedRect: RectF? = null
    private var longPressRunnable: Runnable? = null
    private var repeatRunnable: Runnable? = null
    /**
     * Both handlers post to the main looper, so the runnables run on the UI thread alongside touch
     * events.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val repeatHandler = Handler(Looper.getMainLooper())
    /**
     * Once true, moves steer the popup selection and lifting commits a variant instead of tapping
     * the key.
     */
    private var longPressTriggered = false
    /** Set once a held backspace has repeated, so lifting it does not delete once more. */
    private var backspaceRepeated = false

    // Vertical scrolling of the content rows (when they can't all fit on screen)
    private var scrollOffsetY = 0f
    private var maxScrollY = 0f
    /**
     * touchDownY anchors the slop test for the whole gesture, while lastTouchY is updated per move
     * so each scroll step uses only the newest delta.
     */
    private var touchDownY = 0f
    private var lastTouchY = 0f
    private var isScrolling = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var isScrollable = false

    // Popup (long-press variants)
    private var popupWindow: PopupWindow? = null
    /**
     * Parallel to popupVariants by index; popupSelectedIndex is -1 while no popup is open.
     */
    private var popupItemViews: List<TextView> = emptyList()
    private var popupVariants: List<KeyVariant> = emptyList()
    private var popupSelectedIndex = -1

    /**
     * Scroll is reset; rows are laid out now only if the view already has a size, otherwise
     * onSizeChanged does it later.
     */
    fun setConfig(cfg: KeyboardConfig, initialView: String = "alphabet") {
        config = cfg
        currentViewId = initialView
        scrollOffsetY = 0f
        requestLayoutRows()
    }

    /**
     * An id unknown to the config is ignored and the current view stays.
     */
    fun switchToView(viewId: String) {
        if (config?.view(viewId) == null) return
        currentViewId = viewId
        scrollOffsetY = 0f
        requestLayoutRows()
    }

    private fun requestLayoutRows() {
        if (width > 0 && height > 0) layoutCurrentRows(width, height)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutCurrentRows(w, h)
    }

    /**
     * Lays out every key rectangle for the current view. The content rows are sized to
     * fill the space above the pinned [bottomBar]; when they can't all fit at a minimum
     * readable height, [isScrollable] is enabled and the content scrolls vertically while
     * the bottom bar stays pinned.
     */
    private fun layoutCurrentRows(w: Int, h: Int) {
        // Clearing first means a missing view or a zero size leaves no keys to draw or hit.
        rowRects.clear()
        bottomBarKeys.clear()
        val view = config?.view(currentViewId) ?: return
        val rows = view.contentRows
        if (w == 0 || h == 0) return

        val barH = if (view.bottomBar != null) dp(BOTTOM_BAR_HEIGHT_DP) else 0f
        bottomBarTop = h - barH
        // The bar fills from bottomBarTop to the bottom edge in view coordinates and is never
        // shifted by scrolling.
        view.bottomBar?.let { layoutRow(it, w, bottomBarTop, h.toFloat(), bottomBarKeys) }

        // With no content rows only the bottom bar has keys.
        if (rows.isEmpty()) return

        val available = bottomBarTop
        // Example at density 2 and height 800 px: the bar takes 128, leaving 672. Four rows get
        // 168 each, above the 80 px minimum, so maxScrollY is 0. Ten rows would get 67.2, raised
        // to 80, making content 800 tall and maxScrollY 128.
        val rowHeight = (available / rows.size).coerceAtLeast(dp(MIN_CONTENT_ROW_HEIGHT_DP))
        val contentHeight = rowHeight * rows.size
        maxScrollY = (contentHeight - available).coerceAtLeast(0f)
        isScrollable = maxScrollY > 0f
        // Re-clamping keeps an offset from an earlier, larger layout within the new range.
        scrollOffsetY = scrollOffsetY.coerceIn(0f, maxScrollY)

        rows.forEachIndexed { idx, row ->
            val keysOut = ArrayList<Pair<KeyDef, RectF>>()
            // Rows are placed in content space starting at 0; the scroll offset is applied only
            // when drawing and hit-testing, never stored in the rects.
            layoutRow(row, w, idx * rowHeight, (idx + 1) * rowHeight, keysOut)
            rowRects.add(keysOut)
        }
    }

    /**
     * Each key gets width in proportion to its weight: weights 1, 1, 2 across 400 px give 100, 100
     * and 200. A mirrored row starts at the right edge, so its first key ends up rightmost.
     */
    private fun layoutRow(row: RowDef, w: Int, top: Float, bottom: Float, out: ArrayList<Pair<KeyDef, RectF>>) {
        val totalWeight = row.keys.sumOf { it.width }

        if (row.mirror) {
            var x = w.toFloat()
            for (key in row.keys) {
                val keyWidth = (key.width / totalWeight).toFloat() * w
                val right = x
                val left = x - keyWidth
                out.add(key to RectF(left + keyPadding, top + keyPadding, right - keyPadding, bottom - keyPadding))
                x = left
            }
        } else {
            var x = 0f
            for (key in row.keys) {
                val keyWidth = (key.width / totalWeight).toFloat() * w
                val left = x
                val right = x + keyWidth
                out.add(key to RectF(left + keyPadding, top + keyPadding, right - keyPadding, bottom - keyPadding))
                x = right
            }
        }
    }

    /**
     * Content rows are drawn inside the save/restore, then bar keys are drawn afterwards,
     * untranslated and on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isScrollable) {
            // Content rows are clipped to the area above the pinned bottom bar, and offset by
            // the current scroll position.
            canvas.save()
            canvas.clipRect(0f, 0f, width.toFloat(), bottomBarTop)
            canvas.translate(0f, -scrollOffsetY)
        }
        for (rowList in rowRects) {
            for ((key, rect) in rowList) drawKey(canvas, key, rect)
        }
        if (isScrollable) canvas.restore()
        for ((key, rect) in bottomBarKeys) drawKey(canvas, key, rect)
    }

    private fun drawKey(canvas: Canvas, key: KeyDef, rect: RectF) {
        // The pressed colour takes priority over every role colour because it is the first branch
        // below.
        val isPressed = key === pressedKey
        val isEnter = key.action == "enter"
        // Role-based styling: the enter key uses the special colour, the other action and
        // view-switch keys the action colour, and all remaining keys the default colour.
        val bg = when {
            isPressed -> keyBgPressed
            isEnter -> keyBgSpecial
            key.keyType == KeyType.ACTION || key.keyType == KeyType.SWITCH_VIEW -> keyBgAction
            else -> keyBgDefault
        }
        keyPaint.color = bg
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, keyPaint)

        val fg = if (isEnter) textOnSpecial else textPrimary
        // These two actions draw a stroked icon and return early, so they get neither a text label
        // nor a variant dot.
        when (key.action) {
            "backspace" -> {
                iconPaint.color = fg
                drawBackspaceIcon(canvas, rect, iconPaint)
                return
            }
            "enter" -> {
                iconPaint.color = fg
                drawEnterIcon(canvas, rect, iconPaint)
                return
            }
        }
        textPaint.color = fg
        // Branch order matters: space is tested first, then the numpad switch key, then emoji
        // characters; everything else gets the large size.
        textPaint.textSize = when {
            key.keyType == KeyType.SPACE -> dp(24f)
            // Smaller label for the view-switch key shown on the numpad.
            key.keyType == KeyType.SWITCH_VIEW && key.targetView == "numpad" -> dp(16.2f)
            currentViewId == "emoji" && key.keyType == KeyType.CHAR -> dp(24f)
            else -> dp(36f)
        }
        val glyph = key.displayGlyph()
        val metrics = textPaint.fontMetrics
        // Ascent is negative and descent positive, so subtracting their average centres the glyph:
        // ascent -30 and descent 10 put the baseline 10 px below centre.
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f
        // Mirrored keys are drawn reflected horizontally around the key's centre.
        if (key.mirror) {
            canvas.save()
            canvas.scale(-1f, 1f, rect.centerX(), rect.centerY())
            canvas.drawText(glyph, rect.centerX(), baseline, textPaint)
            canvas.restore()
        } else {
            canvas.drawText(glyph, rect.centerX(), baseline, textPaint)
        }

        // Small dot indicates special-character variants are available via long-press.
        if (key.hasVariants) {
            // A new paint is made per key with variants; alpha 110 of 255 makes the dot faint.
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textPrimary; alpha = 110 }
            canvas.drawCircle(rect.right - dp(5f), rect.top + dp(6f), dp(1.6f), dot)
        }
    }

    /** Draws a backspace icon: an arrow-shaped outline with an "x" inside. */
    private fun drawBackspaceIcon(canvas: Canvas, rect: RectF, paint: Paint) {
        val w = rect.width()
        val h = rect.height()
        // Example for a 100 x 60 key: the outline spans x 24..76 and a 26.4-high band, with a
        // 10.56 notch, so the point sits at x 76.
        val insetX = w * 0.24f
        val insetY = h * 0.28f
        val left = rect.left + insetX
        val right = rect.right - insetX
        val top = rect.top + insetY
        val bottom = rect.bottom - insetY
        val midY = (top + bottom) / 2f
        // A flat-left, pointed-right arrow outline.
        val notch = (bottom - top) * 0.4f
        val path = Path().apply {
            moveTo(left, top)
            lineTo(right - notch, top)
            lineTo(right, midY)
            lineTo(right - notch, bottom)
            lineTo(left, bottom)
            close()
        }
        canvas.drawPath(path, paint)
        // The "x" inside, with some padding from the arrow's edges.
        val xPad = (right - notch - left) * 0.26f
        val xLeft = left + xPad
        val xRight = right - notch - xPad
        val yPad = (bottom - top) * 0.26f
        val yTop = top + yPad
        val yBottom = bottom - yPad
        canvas.drawLine(xLeft, yTop, xRight, yBottom, paint)
        canvas.drawLine(xRight, yTop, xLeft, yBottom, paint)
    }

    /** Draws an Enter icon: an L-shaped return arrow (down, then right with a head). */
    private fun drawEnterIcon(canvas: Canvas, rect: RectF, paint: Paint) {
        val cx = rect.centerX()
        val cy = rect.centerY()
        val w = rect.width()
        val h = rect.height()
        val armX = w * 0.2f   // horizontal half-size of the arm
        val armY = h * 0.22f  // vertical half-size of the stem
        val armTop = cy - armY
        // armBottom is only half of armY below centre, so the horizontal arm sits slightly below
        // the middle and the stem is longer above it.
        val armBottom = cy + armY * 0.5f
        val right = cx + armX
        val left = cx - armX * 0.6f

        // Vertical stem coming down, then the horizontal arm to the right.
        val path = Path().apply {
            moveTo(left, armTop)
            lineTo(left, armBottom)
            lineTo(right, armBottom)
        }
        canvas.drawPath(path, paint)

        // Arrow head pointing right.
        val head = armY * 0.6f
        val headPath = Path().apply {
            moveTo(right - head, armBottom - head)
            lineTo(right, armBottom)
            lineTo(right - head, armBottom + head)
        }
        canvas.drawPath(headPath, paint)
    }

    // ---------- Touch handling ----------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleDown(event)
            MotionEvent.ACTION_MOVE -> handleMove(event)
            MotionEvent.ACTION_UP -> handleUp(event)
            MotionEvent.ACTION_CANCEL -> handleCancel()
        }
        return true
    }

    /** Returns the key + rect under (x, y) (y in view coordinates), or null. */
    private fun findKeyAt(x: Float, y: Float): Pair<KeyDef, RectF>? {
        if (y >= bottomBarTop) {
            // Pinned bottom bar — never scrolls.
            for ((key, rect) in bottomBarKeys) {
                val hit = RectF(rect.left - keyPadding, rect.top - keyPadding, rect.right + keyPadding, rect.bottom + keyPadding)
                if (hit.contains(x, y)) return key to rect
            }
            return null
        }
        // Map the view y to content-space y, accounting for the current scroll offset.
        val cy = y + scrollOffsetY
        for (rowList in rowRects) {
            for ((key, rect) in rowList) {
                val hit = RectF(rect.left - keyPadding, rect.top - keyPadding, rect.right + keyPadding, rect.bottom + keyPadding)
                if (hit.contains(x, cy)) return key to rect
            }
        }
        return null
    }

    /**
     * Scroll state resets even on a miss; a miss leaves pressedKey null, so the following up
     * dispatches nothing.
     */
    private fun handleDown(event: MotionEvent) {
        touchDownY = event.y
        lastTouchY = event.y
        isScrolling = false
        val hit = findKeyAt(event.x, event.y) ?: return
        val (key, rect) = hit
        pressedKey = key
        pressedRect = rect
        longPressTriggered = false
        backspaceRepeated = false
        invalidate()
        // Haptic feedback fires on down, before it is known whether the gesture becomes a tap,
        // long press or scroll.
        performKeyHaptic()

        // Variants take precedence, so a backspace key with variants would not repeat.
        if (key.hasVariants) {
            longPressRunnable = Runnable {
                longPressTriggered = true
                showVariantPopup(key, rect)
            }
            longPressHandler.postDelayed(longPressRunnable!!, ViewConfiguration.getLongPressTimeout().toLong())
        } else if (key.action == "backspace") {
            scheduleBackspaceRepeat(key)
        }
    }

    private fun handleMove(event: MotionEvent) {
        if (longPressTriggered) {
            // Raw screen x is used because popup item centres come from getLocationOnScreen.
            updatePopupSelection(event.rawX)
            return
        }
        // Once the finger travels past the slop distance vertically, treat it as a scroll
        // of the content rows rather than a tap-in-progress.
        if (isScrollable && touchDownY < bottomBarTop) {
            // Slop is measured from the down point; crossing it drops the press, so the later up
            // will not tap.
            if (!isScrolling && kotlin.math.abs(event.y - touchDownY) > touchSlop) {
                isScrolling = true
                cancelBackspaceRepeat()
                cancelKeyLongPress()
                pressedKey = null
                pressedRect = null
            }
            if (isScrolling) {
                // Moving the finger up makes dy positive and raises the offset: from y 300 to 280
                // adds 20, and the content moves up.
                val dy = lastTouchY - event.y
                lastTouchY = event.y
                scrollOffsetY = (scrollOffsetY + dy).coerceIn(0f, maxScrollY)
                invalidate()
                return
            }
        }

        val hit = findKeyAt(event.x, event.y)
        // Sliding off the key cancels only the long-press timer; pressedKey stays, so lifting back
        // on the same key still taps.
        if (hit == null || hit.first !== pressedKey) {
            cancelKeyLongPress()
        }
    }

    private fun handleUp(event: MotionEvent) {
        // Repeat stops first on every up, whichever branch follows.
        cancelBackspaceRepeat()
        if (isScrolling) {
            isScrolling = false
            pressedKey = null
            pressedRect = null
            invalidate()
            return
        }

        val key = pressedKey
        if (longPressTriggered) {
            // The chosen variant is committed wherever the finger lifts.
            commitPopupSelection()
        } else if (key != null) {
            val hit = findKeyAt(event.x, event.y)
            if (hit?.first === key && !backspaceRepeated) {
                dispatchTap(key)
            }
        }
        // Runs after the tap or commit to clear the timer and any popup before the press state is
        // dropped.
        cancelKeyLongPress()
        pressedKey = null
        pressedRect = null
        invalidate()
    }

    /**
     * Like an up without any dispatch: nothing is typed and any popup is closed.
     */
    private fun handleCancel() {
        cancelBackspaceRepeat()
        cancelKeyLongPress()
        hidePopup()
        isScrolling = false
        pressedKey = null
        pressedRect = null
        invalidate()
    }

    /**
     * The view switches itself before notifying the listener, so the listener already sees the new
     * currentViewId. A null targetView or action, or empty text, sends nothing.
     */
    private fun dispatchTap(key: KeyDef) {
        when (key.keyType) {
            KeyType.SWITCH_VIEW -> key.targetView?.let {
                switchToView(it)
                actionListener?.onSwitchView(it)
            }
            KeyType.ACTION -> key.action?.let { actionListener?.onAction(it) }
            KeyType.SPACE, KeyType.CHAR -> {
                val text = key.text()
                if (text.isNotEmpty()) actionListener?.onText(text)
            }
            else -> {}
        }
    }

    /**
     * The popup is hidden only if the long press already fired; otherwise just the pending timer
     * is removed.
     */
    private fun cancelKeyLongPress() {
        longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
        longPressRunnable = null
        if (longPressTriggered) {
            hidePopup()
        }
        longPressTriggered = false
    }

    private fun performKeyHaptic() {
        if (hapticEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    // ---------- Backspace hold-to-repeat ----------

    private fun scheduleBackspaceRepeat(key: KeyDef) {
        repeatRunnable = object : Runnable {
            override fun run() {
                backspaceRepeated = true
                actionListener?.onAction("backspace")
                repeatHandler.postDelayed(this, 45L)
            }
        }
        repeatHandler.postDelayed(repeatRunnable!!, 400L)
    }

    private fun cancelBackspaceRepeat() {
        repeatRunnable?.let { repeatHandler.removeCallbacks(it) }
        repeatRunnable = null
    }

    // ---------- Long-press character variants popup ----------

    private fun showVariantPopup(key: KeyDef, anchorRect: RectF) {
        // longPressTriggered is already set before this returns, so even with no variants the
        // later up goes through commitPopupSelection.
        popupVariants = key.longPressVariants
        if (popupVariants.isEmpty()) return
        popupSelectedIndex = 0

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Right-to-left order puts variant 0 at the right end; it is the one preselected
            // below.
            layoutDirection = LAYOUT_DIRECTION_RTL
            setBackgroundColor(ContextCompat.getColor(context, R.color.popup_bg))
            setPadding(dp(6f).toInt(), dp(6f).toInt(), dp(6f).toInt(), dp(6f).toInt())
        }

        val itemViews = popupVariants.map { variant ->
            TextView(context).apply {
                text = variant.text()
                typeface = this@CalderiaKeyboardView.typeface
                // TextView treats this plain float size as scaled pixels.
                textSize = 40f
                setTextColor(ContextCompat.getColor(context, R.color.popup_text))
                gravity = Gravity.CENTER
                setPadding(dp(14f).toInt(), dp(10f).toInt(), dp(14f).toInt(), dp(10f).toInt())
                container.addView(this)
            }
        }
        itemViews.firstOrNull()?.setBackgroundColor(ContextCompat.getColor(context, R.color.popup_selected_bg))
        popupItemViews = itemViews

        val popup = PopupWindow(container, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The popup takes no touches, so the gesture keeps flowing to this view, which drives the
        // selection.
        popup.isTouchable = false
        popup.isOutsideTouchable = false
        popupWindow = popup

        // Position the popup above the key, roughly centered on it.
        val location = IntArray(2)
        getLocationInWindow(location)
        val x = (location[0] + anchorRect.centerX()).toInt()
        val y = location[1] + anchorRect.top.toInt()
        // The window is placed 40 dp left of the key's centre and 60 dp above its top, in window
        // coordinates.
        popup.showAtLocation(this, Gravity.NO_GRAVITY, x - dp(40f).toInt(), y - dp(60f).toInt())
    }

    /**
     * Picks the item whose centre is horizontally nearest the finger, and repaints backgrounds
     * only when that index changes.
     */
    private fun updatePopupSelection(rawX: Float) {
        val items = popupItemViews
        if (items.isEmpty()) return
        var bestIndex = 0
        var bestDistance = Float.MAX_VALUE
        items.forEachIndexed { index, view ->
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val centerX = loc[0] + view.width / 2f
            val dist = kotlin.math.abs(rawX - centerX)
            if (dist < bestDistance) {
                bestDistance = dist
                bestIndex = index
            }
        }
        if (bestIndex != popupSelectedIndex) {
            items.getOrNull(popupSelectedIndex)?.setBackgroundColor(Color.TRANSPARENT)
            items.getOrNull(bestIndex)?.setBackgroundColor(ContextCompat.getColor(context, R.color.popup_selected_bg))
            popupSelectedIndex = bestIndex
        }
    }

    private fun commitPopupSelection() {
        // The variant is read before hidePopup clears the lists.
        val variant = popupVariants.getOrNull(popupSelectedIndex)
        hidePopup()
        if (variant != null) {
            actionListener?.onText(variant.text())
        }
    }

    /**
     * Resets every popup field so a new long press starts clean and updatePopupSelection returns
     * early when nothing is open.
     */
    private fun hidePopup() {
        popupWindow?.dismiss()
        popupWindow = null
        popupItemViews = emptyList()
        popupVariants = emptyList()
        popupSelectedIndex = -1
    }

    /**
     * Converts dp to pixels with the display density: at 2.75, dp(12f) is 33 px.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    companion object {
        /** A readable minimum content-row height; below this the keys get scrollable. */
        private const val MIN_CONTENT_ROW_HEIGHT_DP = 40f

        /** Height of the pinned bottom bar, in dp. */
        private const val BOTTOM_BAR_HEIGHT_DP = 64f
    }

    /**
     * Key order across a row is set only by row.mirror in layoutRow, so the view's own direction
     * is fixed here.
     */
    init {
        // Force LTR layout and text direction regardless of app locale.
        layoutDirection = LAYOUT_DIRECTION_LTR
        textDirection = TEXT_DIRECTION_LTR
    }
}
