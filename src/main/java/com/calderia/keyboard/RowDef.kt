/*
 * One keyboard row: its index, its keys and a mirror flag that defaults to true.
 */
package com.calderia.keyboard

data class RowDef(
    val rowIndex: Int,
    val keys: List<KeyDef>,
    val mirror: Boolean = true,
)
