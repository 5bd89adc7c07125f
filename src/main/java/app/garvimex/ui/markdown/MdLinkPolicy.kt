package app.garvimex.ui.markdown

/**
 * Allowlist policy for markdown link targets.
 *
 * Fail-closed: any URL whose scheme is not exactly http/https/mailto — including `javascript:`, `data:`,
 * `file:`, `intent:`, `content:`, `market:`, custom app deep links — is denied. Scheme comparison is
 * case-insensitive, but [normalize] **returns the original** URL substring so query/path case is
 * preserved.
 */
object MdLinkPolicy {

    private val allowed = setOf("http", "https", "mailto")

    /**
     * Return the safe URL to open, or null to disallow. Tolerates `<https://…>` autolinks and surrounding
     * whitespace. http/https must have something after `//`; mailto needs a non-blank address. Null, blank,
     * overlong, schemeless, backslash and control-character inputs are denied.
     */
    fun normalize(raw: String?): String? {
        var url = raw?.trim() ?: return null
        // Length is checked on the trimmed input before the angle brackets are removed, so the
        // limit counts them.
        if (url.isEmpty() || url.length > MAX_URL) return null
        if (url.startsWith("<") && url.endsWith(">") && url.length > 2) {
            url = url.substring(1, url.length - 1).trim()
        }
        if (url.isEmpty() || url.any { it.isISOControl() }) return null
        if (url.any { it == '\\' }) return null
        val colon = url.indexOf(':')
        // Rejects both a missing colon (-1) and an empty scheme such as ":x".
        if (colon <= 0) return null
        val scheme = url.substring(0, colon).lowercase()
        if (scheme !in allowed) return null
        val rest = url.substring(colon + 1)
        return when (scheme) {
            "http", "https" -> if (rest.startsWith("//") && rest.length > 2) url else null
            "mailto" -> if (rest.isNotBlank() && !rest.startsWith("//")) url else null
            else -> null
        }
    }

    /** True when [raw] passes [normalize]. */
    fun isAllowed(raw: String?): Boolean = normalize(raw) != null

    const val MAX_URL = 2048
}
