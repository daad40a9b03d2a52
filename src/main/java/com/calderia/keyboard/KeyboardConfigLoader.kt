/*
 * Reads a JSON asset that describes keyboard views and builds a KeyboardConfig that maps each view
 * id to a LayoutView. load reads the whole asset as text and walks the "layout_views" object,
 * passing each entry to parseView. parseView builds rows with parseRow, and parseRow builds keys
 * with parseKey. The first row that holds a space key is pulled out as the bottom bar. Missing
 * required fields ("layout_views", "rows", "keys") make org.json throw a JSONException, while
 * optional fields fall back to defaults.
 */
package com.calderia.keyboard

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object KeyboardConfigLoader {
    /**
     * use closes the reader once the whole text is read. Each view id passed to parseView is its
     * key in the JSON object, so it matches its key in the map.
     */
    fun load(context: Context, assetName: String = "calderia_keyboard_config.json"): KeyboardConfig {
        val json = context.assets.open(assetName).bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val views = root.getJSONObject("layout_views")
        val map = mutableMapOf<String, LayoutView>()
        for (key in views.keys()) {
            val viewObj = views.getJSONObject(key)
            map[key] = parseView(key, viewObj)
        }
        return KeyboardConfig(map)
    }

    private fun parseView(id: String, viewJson: JSONObject): LayoutView {
        // When "title" is absent, the title falls back to the view id.
        val title = viewJson.optString("title", id)
        val rowsJson = viewJson.getJSONArray("rows")
        val allRows = mutableListOf<RowDef>()
        for (i in 0 until rowsJson.length()) {
            val rowJson = rowsJson.getJSONObject(i)
            allRows.add(parseRow(rowJson))
        }
        // Identifier la row contenant la barre spatiale (bottom bar)
        val bottomIndex = allRows.indexOfFirst { row ->
            row.keys.any { it.keyType == KeyType.SPACE }
        }
        // Only the first row with a SPACE key becomes the bottom bar. For rows [A, S, B] with the
        // space in S, contentRows is [A, B] and bottomBar is S. LayoutView.rows then yields [A, B,
        // S], so that row moves to the end.
        return if (bottomIndex >= 0) {
            LayoutView(
                id = id,
                title = title,
                contentRows = allRows.filterIndexed { i, _ -> i != bottomIndex },
                bottomBar = allRows[bottomIndex],
            )
        } else {
            // If no row has a space key, every row stays a content row and there is no bottom bar.
            LayoutView(id = id, title = title, contentRows = allRows, bottomBar = null)
        }
    }

    private fun parseRow(rowJson: JSONObject): RowDef {
        // A missing "row_index" gives 0 and a missing "mirror" gives true, whereas keys default
        // "mirror" to false.
        val index = rowJson.optInt("row_index", 0)
        val mirror = rowJson.optBoolean("mirror", true)
        val keysJson = rowJson.getJSONArray("keys")
        val keys = mutableListOf<KeyDef>()
        for (i in 0 until keysJson.length()) {
            val keyObj = keysJson.getJSONObject(i)
            keys.add(parseKey(keyObj))
        }
        return RowDef(rowIndex = index, keys = keys, mirror = mirror)
    }

    private fun parseKey(keyJson: JSONObject): KeyDef {
        // Any other type string, including a missing one, becomes CHAR.
        val type = when (keyJson.optString("type", "char")) {
            "space" -> KeyType.SPACE
            "action" -> KeyType.ACTION
            "switch_view" -> KeyType.SWITCH_VIEW
            else -> KeyType.CHAR
        }
        val label = keyJson.optString("label", "")
        // pua and unicode become null when they are absent or JSON null. action and target_view
        // are only checked for presence.
        val pua = if (keyJson.has("pua") && !keyJson.isNull("pua")) keyJson.getString("pua") else null
        val unicode = if (keyJson.has("unicode") && !keyJson.isNull("unicode")) keyJson.getString("unicode") else null
        val action = if (keyJson.has("action")) keyJson.getString("action") else null
        val targetView = if (keyJson.has("target_view")) keyJson.getString("target_view") else null
        val rawWidth = keyJson.optDouble("width", 1.0)
        // Widths of zero or below become 1.0. For example, 0 or -0.5 gives 1.0, while 1.5 is kept.
        val width = if (rawWidth <= 0.0) 1.0 else rawWidth
        val mirror = keyJson.optBoolean("mirror", false)

        val longPress = mutableListOf<KeyVariant>()
        // Variants keep their JSON order. Each one takes a label (empty by default) and an
        // optional pua.
        val lpArray = keyJson.optJSONArray("long_press_variants")
        if (lpArray != null) {
            for (j in 0 until lpArray.length()) {
                val v = lpArray.getJSONObject(j)
                val vLabel = v.optString("label", "")
                val vPua = if (v.has("pua") && !v.isNull("pua")) v.getString("pua") else null
                longPress.add(KeyVariant(label = vLabel, pua = vPua))
            }
        }

        return KeyDef(
            keyType = type,
            action = action,
            label = label,
            pua = pua,
            unicode = unicode,
            targetView = targetView,
            width = width,
            longPressVariants = longPress,
            mirror = mirror,
        )
    }
}
