package com.calderia.keyboard

/**
 * Une vue complète : titre, séquence de rangées de contenu, et rangée spéciale "bottom bar"
 * (contenant la barre spatiale), si elle existe.
 */
data class LayoutView(
    val id: String,
    val title: String,
    val contentRows: List<RowDef>,
    val bottomBar: RowDef?,
) {
    val rows: List<RowDef>
        get() = if (bottomBar != null) contentRows + bottomBar else contentRows
}
