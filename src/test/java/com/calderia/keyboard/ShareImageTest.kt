/*
 * Shares what is typed on the test pad and inspects the result. It must be a chooser wrapping an
 * ACTION_SEND of a JPEG, given through the app's file provider with read permission. The JPEG is
 * read back from the cache's shared_images folder under the URI's last path segment, and it is
 * decoded only for its height. That height must grow when a pseudo and timestamp footer is on.
 * With nothing typed, sharing shows a warning toast and starts nothing.
 */
package com.calderia.keyboard

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareImageTest {

    private val pad = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    private val keyboard = pad.findViewById<FrameLayout>(R.id.keyboardContainer).getChildAt(0) as CalderiaKeyboardView

    /**
     * Prefs are written before the tap and the click, so the share reads the new values. Each call
     * types one more glyph into the zone. The result is the started intent, or null if none was
     * started.
     */
    private fun shareTyped(pseudo: String, timestamp: Boolean): Intent? {
        pad.getSharedPreferences(CalderiaPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(CalderiaPrefs.KEY_PSEUDO, pseudo)
            .putBoolean(CalderiaPrefs.KEY_TIMESTAMP_ENABLED, timestamp).commit()
        keyboard.tapKey { it.pua == "U+10FF80" }
        pad.findViewById<android.view.View>(R.id.btnShare).performClick()
        return shadowOf(pad).nextStartedActivity
    }

    private fun imageHeight(chooser: Intent): Int {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(pad.getString(R.string.share_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${pad.packageName}.fileprovider", uri.authority)
        // The test reads the JPEG straight from cacheDir/shared_images under the name taken from
        // the URI.
        val jpeg = File(pad.cacheDir, "shared_images/${uri.lastPathSegment}").readBytes()
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).height
    }

    @Test
    fun typedTextIsSharedAsAJpegThatGrowsByTheFooter() {
        // An empty pseudo with the timestamp off gives the bare image. Ana with the timestamp on
        // adds the footer.
        val bare = imageHeight(shareTyped("", timestamp = false)!!)
        val footed = imageHeight(shareTyped("Ana", timestamp = true)!!)
        assertTrue("$footed > $bare", footed > bare)
    }

    @Test
    fun blankZoneShowsTheWarningAndSharesNothing() {
        // No key is tapped, so the zone is still empty when share is clicked.
        pad.findViewById<android.view.View>(R.id.btnShare).performClick()
        assertEquals(pad.getString(R.string.share_empty_warning), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(pad).nextStartedActivity)
    }
}
