/*
 * Kinds of key that KeyDef's text and displayGlyph branch on.
 */
package com.calderia.keyboard

enum class KeyType { CHAR, ACTION, SWITCH_VIEW, SPACE }
