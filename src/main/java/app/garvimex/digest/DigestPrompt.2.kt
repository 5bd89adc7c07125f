package app.garvimex.digest

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list. Blank items and the literal text "null" are dropped, and
 * order is kept.
 */
fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull {
        optString(it).trim().takeIf { item -> item.isNotEmpty() && item != "null" }
    }
}

fun JSONObject.optStringOrNull(name: String): String? {
    if (isNull(name)) return null
    return optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }
}
