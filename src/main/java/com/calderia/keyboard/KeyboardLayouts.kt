package com.calderia.keyboard

/**
 * Convertit une chaîne de codepoint hexadécimal (préfixe "U+" ou "u+" facultatif) en caractère Unicode.
 * Utilisé pour les caractères de la Private Use Area. Renvoie l'entrée telle quelle si elle n'est pas valide.
 */
fun puaToString(codepoint: String): String =
    try {
        val clean = codepoint.removePrefix("U+").removePrefix("u+")
        String(Character.toChars(clean.toInt(16)))
    } catch (e: NumberFormatException) {
        codepoint
    }

/**
 * Enveloppe un caractère/groupe de caractères en texte RTL (Right→Left Override,
 * U+202E puis U+202C PDF).
 */
fun wrapRtl(text: String): String = "\u202E$text\u202C"
