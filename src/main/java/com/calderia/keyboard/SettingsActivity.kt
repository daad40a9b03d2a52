/*
 * Settings screen that binds three controls to the shared preferences file
 * CalderiaPrefs.PREFS_NAME. Every change is written back at once with apply(). Each control is
 * filled from the stored value before its listener is attached, so loading the screen writes
 * nothing.
 */
package com.calderia.keyboard

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val prefs = getSharedPreferences(CalderiaPrefs.PREFS_NAME, MODE_PRIVATE)

        // Haptic feedback switch
        val switchHaptic = findViewById<Switch>(R.id.switchHaptic)
        // Haptic feedback defaults to on when nothing is stored.
        switchHaptic.isChecked = prefs.getBoolean(CalderiaPrefs.KEY_HAPTIC, true)
        switchHaptic.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(CalderiaPrefs.KEY_HAPTIC, isChecked).apply()
        }

        // Bouton : ouvrir les paramètres de saisie du système
        findViewById<Button>(R.id.btnSystemSettings).setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        // Checkbox : activer l'horodatage
        val checkTimestamp = findViewById<CheckBox>(R.id.checkTimestamp)
        // This value is read through CalderiaPrefs.isTimestampEnabled but written directly under
        // KEY_TIMESTAMP_ENABLED, so the read and the write must use the same key.
        checkTimestamp.isChecked = CalderiaPrefs.isTimestampEnabled(this)
        checkTimestamp.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(CalderiaPrefs.KEY_TIMESTAMP_ENABLED, isChecked).apply()
        }

        // Pseudo utilisateur (20 caractères max)
        val editPseudo = findViewById<EditText>(R.id.editPseudo)
        // The length filter is set before setText, so a stored pseudo longer than
        // PSEUDO_MAX_LENGTH is shown cut to that length. It is not saved back until the user edits
        // it.
        editPseudo.filters = arrayOf(InputFilter.LengthFilter(CalderiaPrefs.PSEUDO_MAX_LENGTH))
        editPseudo.setText(CalderiaPrefs.getPseudo(this))
        editPseudo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit saves the full text, and a null Editable is stored as an empty string.
                prefs.edit().putString(CalderiaPrefs.KEY_PSEUDO, s?.toString() ?: "").apply()
            }
        })
    }
}
