/*
 * Holds the name of the app's private preferences file and its keys. It reads the timestamp flag,
 * which is true when never set, and the pseudo, which is empty when unset or null, from that file.
 */
package com.calderia.keyboard

import android.content.Context

object CalderiaPrefs {
    const val PREFS_NAME = "calderia_prefs"
    const val KEY_HAPTIC = "haptic_enabled"
    const val KEY_TIMESTAMP_ENABLED = "timestamp_enabled"
    const val KEY_PSEUDO = "user_pseudo"
    const val PSEUDO_MAX_LENGTH = 20

    fun isTimestampEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_TIMESTAMP_ENABLED, true)

    fun getPseudo(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PSEUDO, "") ?: ""
}
