/*
 * Turns an EditText's text into a shared JPEG. share checks the field, and renderToBitmap paints a
 * header, the field's own Layout and an optional footer onto a white bitmap. saveToCache writes
 * the image to the cache directory, and a FileProvider URI is sent through a chooser with read
 * permission. The height is summed first from the same dp constants that the drawing pass then
 * walks with cursorY, so the two passes must stay in step.
 */
package com.calderia.keyboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.format.DateFormat
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.FileOutputStream
import java.util.Date

// Renders the shareable image off-screen from the same Layout that draws the on-screen
// text, so wrapping and bidi match the field.
object CalderiaShareImage {

    /**
     * Sizes are in dp and are multiplied by the display density when used.
     */
    private const val SIDE_PADDING_DP = 32f
    private const val HEADER_TOP_PADDING_DP = 28f
    private const val HEADER_TEXT_SIZE_DP = 30f
    private const val DIVIDER_GAP_DP = 20f
    private const val DIVIDER_HEIGHT_DP = 2f
    private const val BODY_TOP_GAP_DP = 24f
    private const val FOOTER_BOTTOM_PADDING_DP = 24f
    private const val PSEUDO_TEXT_SIZE_DP = 20f
    private const val TIMESTAMP_TEXT_SIZE_DP = 17f
    private const val FOOTER_LINE_GAP_DP = 8f
    private const val JPEG_QUALITY = 92
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    // Accent for the logo and pseudo.
    private val WARM_ORANGE = Color.parseColor("#FF6600")
    // Header Latin text.
    private val HEADER_LATIN_COLOR = Color.parseColor("#141414")
    // Thin divider lines framing the content.
    private val DIVIDER_COLOR = Color.parseColor("#DCDCDC")
    // Timestamp: softer gray, drawn below the pseudo.
    private val TIMESTAMP_COLOR = Color.parseColor("#8C8C8C")

    // Opens the chooser; shows a toast instead if the field is empty or blank.
    fun share(context: Context, editText: EditText) {
        val text = editText.text
        if (text.isNullOrBlank()) {
            Toast.makeText(context, R.string.share_empty_warning, Toast.LENGTH_SHORT).show()
            return
        }
        // A field that is not yet laid out has no Layout, and sharing then quietly does nothing.
        val layout = editText.layout ?: return

        val bitmap = renderToBitmap(context, editText, layout)
        val imageFile = saveToCache(context, bitmap)
        // The authority is the package name plus the suffix above.
        val contentUri = FileProvider.getUriForFile(
            context,
            context.packageName + AUTHORITY_SUFFIX,
            imageFile,
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            // Lets the receiving app read the content URI without access to the cache directory.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title))
        )
    }

    private fun renderToBitmap(context: Context, editText: EditText, layout: Layout): Bitmap {
        val density = context.resources.displayMetrics.density
        // Any failure to load the font falls back to the default typeface in the logo paint.
        val calderiaFont = try {
            ResourcesCompat.getFont(context, R.font.calderia_pro)
        } catch (e: Exception) {
            null
        }

        // Latin "CALDERIA   -   " header text, then the glyph logo.
        val latinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = density * HEADER_TEXT_SIZE_DP
            color = HEADER_LATIN_COLOR
        }
        val logoArabicPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = calderiaFont ?: Typeface.DEFAULT
            textSize = density * HEADER_TEXT_SIZE_DP
            color = WARM_ORANGE
        }
        val pseudoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = density * PSEUDO_TEXT_SIZE_DP
            color = WARM_ORANGE
        }
        val timestampPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT
            textSize = density * TIMESTAMP_TEXT_SIZE_DP
            color = TIMESTAMP_COLOR
        }

        val logoLatinText = "CALDERIA   -   "
        val logoArabicText = CalderiaGlyphs.SPACE_LABEL
        // Trimmed, so a pseudo made only of spaces counts as absent and drops its footer line.
        val pseudo = CalderiaPrefs.getPseudo(context).trim()
        val hasPseudo = pseudo.isNotEmpty()
        val timestampEnabled = CalderiaPrefs.isTimestampEnabled(context)
        val timestamp = if (timestampEnabled) {
            DateFormat.format("dd/MM/yyyy  HH:mm:ss", Date()).toString()
        } else {
            ""
        }

        val padding = density * SIDE_PADDING_DP
        // The image is exactly as wide as the field, so the Layout's line widths fit unchanged.
        val width = editText.width
        val headerFontMetrics = latinPaint.fontMetrics
        val headerTextHeight = headerFontMetrics.descent - headerFontMetrics.ascent
        val dividerHeight = density * DIVIDER_HEIGHT_DP
        val bodyHeight = layout.getLineBottom(layout.lineCount - 1)

        val pseudoFontMetrics = pseudoPaint.fontMetrics
        val timestampFontMetrics = timestampPaint.fontMetrics
        // Footer text height is the pseudo line, plus an 8dp gap only when both lines show, plus
        // the timestamp line; with neither line it is 0.
        var footerTextHeight = if (hasPseudo) {
            pseudoFontMetrics.descent - pseudoFontMetrics.ascent
        } else {
            0f
        }
        if (hasPseudo && timestampEnabled) footerTextHeight += density * FOOTER_LINE_GAP_DP
        if (timestampEnabled) footerTextHeight += timestampFontMetrics.descent - timestampFontMetrics.ascent
        val hasFooter = hasPseudo || timestampEnabled

        // At density 3 this is 84 + 60 + 6 + 72 = 222px plus the header text height.
        val headerBlockHeight = density * HEADER_TOP_PADDING_DP + headerTextHeight + density * DIVIDER_GAP_DP + dividerHeight + density * BODY_TOP_GAP_DP
        // The body keeps the field's own top and bottom padding around the text layout.
        val bodyBlockHeight = editText.extendedPaddingTop + bodyHeight + editText.compoundPaddingBottom
        // The bottom padding is reserved even without a footer.
        val footerBlockHeight = (if (hasFooter) {
            density * DIVIDER_GAP_DP + dividerHeight + density * DIVIDER_GAP_DP
        } else {
            0f
        }) + footerTextHeight + density * FOOTER_BOTTOM_PADDING_DP
        val totalHeight = (headerBlockHeight + bodyBlockHeight + footerBlockHeight).toInt()
        // Fractions were truncated above. A zero width or height is raised to 1 because
        // createBitmap rejects zero dimensions.
        val safeWidth = if (width > 0) width else 1
        val safeHeight = if (totalHeight > 0) totalHeight else 1

        val image = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawColor(Color.WHITE)

        var cursorY = density * HEADER_TOP_PADDING_DP
        // Ascent is negative, so subtracting it moves the baseline down from the top of the text
        // box.
        val headerBaseline = cursorY - headerFontMetrics.ascent
        canvas.drawText(logoLatinText, padding, headerBaseline, latinPaint)
        val latinWidth = latinPaint.measureText(logoLatinText)
        // The glyph logo starts right after the measured width of the Latin text, on the same
        // baseline.
        canvas.drawText(logoArabicText, padding + latinWidth, headerBaseline, logoArabicPaint)
        cursorY += headerTextHeight + density * DIVIDER_GAP_DP

        val dividerPaint = Paint().apply { color = DIVIDER_COLOR }
        // Dividers span the width minus the side padding on each side.
        val dividerRight = width - padding
        canvas.drawRect(padding, cursorY, dividerRight, cursorY + dividerHeight, dividerPaint)
        cursorY += dividerHeight + density * BODY_TOP_GAP_DP

        // Draw the field's Layout itself so lines and Arabic joins match the field.
        canvas.save()
        // Offset by the field's own left and top insets.
        canvas.translate(editText.compoundPaddingLeft.toFloat(), cursorY + editText.extendedPaddingTop)
        layout.draw(canvas)
        canvas.restore()
        // bodyBlockHeight already includes the field paddings used in the translate above, and the
        // extra gap matches the one counted in footerBlockHeight.
        cursorY += bodyBlockHeight + density * DIVIDER_GAP_DP
        if (hasFooter) {
            // Footer lives below the body, framed by its own divider like the header.
            canvas.drawRect(padding, cursorY, dividerRight, cursorY + dividerHeight, dividerPaint)
            cursorY += dividerHeight + density * DIVIDER_GAP_DP
            if (hasPseudo) {
                val pseudoBaseline = cursorY - pseudoFontMetrics.ascent
                canvas.drawText(pseudo, padding, pseudoBaseline, pseudoPaint)
                // Moves below the pseudo's descent plus the same gap added in the height step,
                // which is where the timestamp line starts.
                cursorY = pseudoBaseline + pseudoFontMetrics.descent + density * FOOTER_LINE_GAP_DP
            }
            if (timestampEnabled) {
                val timestampBaseline = cursorY - timestampFontMetrics.ascent
                canvas.drawText(timestamp, padding, timestampBaseline, timestampPaint)
            }
        }
        return image
    }

    // Saves the JPEG under cacheDir/shared_images/ and returns the file.
    private fun saveToCache(context: Context, bitmap: Bitmap): File {
        val sharedImagesDir = File(context.cacheDir, "shared_images")
        // mkdirs returns false without error when the folder already exists, so this runs on every
        // share.
        sharedImagesDir.mkdirs()
        // A millisecond timestamp in the name keeps each share in its own file.
        val file = File(sharedImagesDir, "calderia_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        }
        return file
    }
}
