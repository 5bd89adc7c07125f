/*
 * Persists OpenCode proxy settings: the mode, two endpoint URLs, the username and the last best
 * endpoint with its timestamp live in the private "yuban_settings" preferences, while the password
 * goes through YuBanSecureStore. String getters fall back to built-in defaults when nothing usable
 * is stored. Setters write with apply(). endpoints() rebuilds the Korea and Shanghai descriptors
 * from the current URLs on each call, and best() resolves the stored best id against them.
 */
package app.garvimex.yuban

import android.content.Context

class OpenCodeProxySettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("yuban_settings", Context.MODE_PRIVATE)
    private val secure = YuBanSecureStore(context)

    var mode: OpenCodeMode
        get() = OpenCodeMode.from(prefs.getString(KEY_MODE, null))
        set(value) = prefs.edit().putString(KEY_MODE, value.key).apply()

    /**
     * The value is trimmed before it is stored, and a missing or blank stored value reads as
     * DEFAULT_KOREA, so saving a blank string restores the default; the Shanghai URL and username
     * follow the same rule.
     */
    var koreaUrl: String
        get() = prefs.getString(KEY_KOREA, null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_KOREA
        set(value) = prefs.edit().putString(KEY_KOREA, value.trim().trimEnd(*charArrayOf())).apply()

    var shanghaiUrl: String
        get() = prefs.getString(KEY_SHANGHAI, null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_SHANGHAI
        set(value) = prefs.edit().putString(KEY_SHANGHAI, value.trim().trimEnd(*charArrayOf())).apply()

    var username: String
        get() = prefs.getString(KEY_USER, null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_USER
        set(value) = prefs.edit().putString(KEY_USER, value.trim()).apply()

    /**
     * A blank stored password reads back as null.
     */
    var password: String?
        get() = secure.proxyPassword()?.takeIf { it.isNotBlank() }
        set(value) = secure.saveProxyPassword(value)

    var bestId: String?
        get() = prefs.getString(KEY_BEST, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_BEST, value).apply()

    /**
     * Reads 0L when no time has been stored.
     */
    var bestAt: Long
        get() = prefs.getLong(KEY_BEST_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_BEST_AT, value).apply()

    fun korea(): OpenCodeEndpoint = OpenCodeEndpoint("korea", "", koreaUrl)
    fun shanghai(): OpenCodeEndpoint = OpenCodeEndpoint("shanghai", "", shanghaiUrl)

    fun endpoints(): List<OpenCodeEndpoint> = listOf(korea(), shanghai())

    /**
     * Matches only the ids "korea" and "shanghai"; null or any other id gives null.
     */
    fun endpoint(id: String?): OpenCodeEndpoint? = endpoints().firstOrNull { it.id == id }

    // Unknown or missing best id falls back to the Shanghai endpoint.
    fun best(): OpenCodeEndpoint? {
        // A stored "direct" id returns null for no endpoint, before the Shanghai fallback can
        // replace it.
        if (bestId == DIRECT_ID) return null
        return endpoint(bestId) ?: shanghai()
    }

    private companion object {
        const val DIRECT_ID = "direct"
        const val DEFAULT_KOREA = "https://proxy-a.example"
        const val DEFAULT_SHANGHAI = "https://proxy-b.example"
        const val DEFAULT_USER = "yuban"
        const val KEY_MODE = "oc_proxy_mode"
        const val KEY_KOREA = "oc_proxy_korea"
        const val KEY_SHANGHAI = "oc_proxy_shanghai"
        const val KEY_USER = "oc_proxy_user"
        const val KEY_BEST = "oc_proxy_best"
        const val KEY_BEST_AT = "oc_proxy_best_at"
    }
}
