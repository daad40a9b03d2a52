/*
 * Reports native font support by checking the upper-cased manufacturer name against a fixed set;
 * while that set is empty, the answer is false.
 */
package com.calderia.keyboard

import android.os.Build

/**
 * Decides from `Build.MANUFACTURER` whether the device is treated as
 * supporting the font natively.
 */
object DeviceFontSupport {

    /** Upper-case manufacturer names treated as natively supported; currently none. */
    private val CONFIRMED_MANUFACTURERS: Set<String> = emptySet()

    fun isNativelySupported(): Boolean =
        Build.MANUFACTURER.uppercase() in CONFIRMED_MANUFACTURERS
}
