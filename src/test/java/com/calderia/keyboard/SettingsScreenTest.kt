/*
 * Checks the settings screen in both directions. It must open showing values already saved in the
 * shared prefs, and each change must reach the code that reads that pref. For haptics the reader
 * is a freshly built test pad keyboard; for timestamp and pseudo it is CalderiaPrefs. It also
 * checks that the system settings button opens input method settings and that the privacy page
 * shows its title and body inside a ScrollView.
 */
package com.calderia.keyboard

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsSavedValuesAndEachChangeReachesItsReader() {
        // All three values are written with commit before the activity is built, so the assertions
        // below show the screen reads them when it starts.
        app.getSharedPreferences(CalderiaPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(CalderiaPrefs.KEY_HAPTIC, false)
            .putBoolean(CalderiaPrefs.KEY_TIMESTAMP_ENABLED, false)
            .putString(CalderiaPrefs.KEY_PSEUDO, "Ana").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.settings_title), settings.title)
        val haptic = settings.findViewById<Switch>(R.id.switchHaptic)
        val timestamp = settings.findViewById<CheckBox>(R.id.checkTimestamp)
        val pseudo = settings.findViewById<EditText>(R.id.editPseudo)
        assertFalse(haptic.isChecked)
        assertFalse(timestamp.isChecked)
        assertEquals("Ana", pseudo.text.toString())

        // A new test pad is built before and after the click, and each keyboard takes the haptic
        // pref as it is when built. The click turns the switch from off to on.
        assertFalse(testPadKeyboard().hapticEnabled)
        haptic.performClick()
        assertTrue(testPadKeyboard().hapticEnabled)

        timestamp.performClick()
        assertTrue(CalderiaPrefs.isTimestampEnabled(app))

        // Of the 25 characters set, only the first 20 are stored.
        pseudo.setText("A".repeat(25))
        assertEquals("A".repeat(20), CalderiaPrefs.getPseudo(app))
    }

    @Test
    fun systemSettingsButtonOpensInputMethodSettings() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnSystemSettings).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun privacyPageShowsTitleAndTextInAScroll() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // Child 0 of the content frame is the root of the inflated privacy layout.
        val root = privacy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(root is ScrollView)
        val texts = mutableListOf<String>()
        // Walks the tree depth first in child order, so texts lists every TextView in layout
        // order. Exactly the title and then the body must appear.
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        assertEquals(listOf(app.getString(R.string.privacy_title), app.getString(R.string.privacy_body)), texts)
    }

    /**
     * The keyboard is child 0 of the test pad's keyboard container.
     */
    private fun testPadKeyboard(): CalderiaKeyboardView {
        val pad = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        return pad.findViewById<FrameLayout>(R.id.keyboardContainer).getChildAt(0) as CalderiaKeyboardView
    }
}
