/*
 * Proxy modes keyed by stored strings; from() maps a key back to its mode, returning Auto for null
 * or any unmatched key.
 */
package app.garvimex.yuban

enum class OpenCodeMode(val key: String, val label: String) {
    Direct("direct", ""),
    Auto("auto", ""),
    Korea("korea", ""),
    Shanghai("shanghai", "");

    companion object {
        fun from(key: String?): OpenCodeMode = entries.firstOrNull { it.key == key } ?: Auto
    }
}
