/*
 * The README's start command, not a test: under Robolectric it launches the activity that the
 * manifest names as the launcher and the input method service that it declares, lays each out and
 * saves a PNG of what it shows under target/.
 */
package com.calderia.keyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        save(activity.window.decorView, "home.png")

        val ime = app.packageManager.queryIntentServices(Intent("android.view.InputMethod"), 0)
            .first { it.serviceInfo.packageName == app.packageName }
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(ime.serviceInfo.name) as Class<InputMethodService>
        val service = Robolectric.buildService(serviceClass).create().get()
        val input = service.onCreateInputView()
        layOutInputView(input)
        save(input, "keyboard.png")
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
