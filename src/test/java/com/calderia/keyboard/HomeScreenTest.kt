/*
 * Checks that the app's launcher intent names MainActivity and that the home screen it opens shows
 * the font support warning. It then checks that each of the four buttons starts the screen it
 * names. Each click is paired with one read of the activity shadow's next started intent.
 */
package com.calderia.keyboard

import android.app.Activity
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Test
    fun launcherOpensHomeWithWarningAndEachButtonStartsWhatItNames() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.fontSupportWarning).visibility)

        // Each click is read straight away, so every button is checked against its own intent and
        // not one left over from an earlier click.
        fun started(id: Int) = home.findViewById<View>(id).performClick()
            .let { shadowOf(home).nextStartedActivity }
        // The enable button targets the system input method settings by action, not by component,
        // so only the action is compared.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started(R.id.btnEnable).action)
        assertEquals(TestActivity::class.java.name, started(R.id.btnTest).component!!.className)
        assertEquals(SettingsActivity::class.java.name, started(R.id.btnSettings).component!!.className)
        assertEquals(PrivacyActivity::class.java.name, started(R.id.btnInfo).component!!.className)
    }
}
