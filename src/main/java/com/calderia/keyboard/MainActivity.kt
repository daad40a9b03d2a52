/*
 * Launcher screen that wires four buttons. One opens the system input-method settings, and the
 * others open TestActivity, SettingsActivity and PrivacyActivity. The font warning is shown only
 * when DeviceFontSupport.isNativelySupported() returns false; otherwise it is GONE.
 */
package com.calderia.keyboard

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The intent action is a standard system settings screen, so no activity of this app is
        // needed to handle it.
        findViewById<Button>(R.id.btnEnable).setOnClickListener {
            // Ouvre directement les paramètres de saisie du système
            startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        findViewById<Button>(R.id.btnTest).setOnClickListener {
            startActivity(Intent(this, TestActivity::class.java))
        }

        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // The info button is an ImageButton rather than a Button, so its lookup uses that type.
        findViewById<ImageButton>(R.id.btnInfo).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        // Affiche l'avertissement uniquement si les caractères ne sont pas pris en charge nativement.
        findViewById<android.widget.TextView>(R.id.fontSupportWarning).visibility =
            if (DeviceFontSupport.isNativelySupported()) android.view.View.GONE
            else android.view.View.VISIBLE
    }
}
