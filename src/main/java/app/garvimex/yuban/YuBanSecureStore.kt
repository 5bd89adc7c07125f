/*
 * Keeps the service address, access token and proxy password in one SecretStore under three fixed
 * keys. Every save goes through save, which removes the entry instead of writing a null or blank
 * value.
 */
package app.garvimex.yuban

import android.content.Context
import app.garvimex.digest.SecretStore

/**
 * 煜办服务地址、访问令牌和 OpenCode 代理密码。令牌与密码加密保存，地址随它们放在一起。
 *
 * A null or blank value removes the entry, so a cleared token reads back as null.
 */
class YuBanSecureStore(context: Context) {
    private val store = SecretStore(context, "yuban-secrets", "garvimex-yuban-aes-v1")

    /**
     * A missing address reads back as an empty string, unlike the token and password, which read
     * back as null.
     */
    fun baseUrl(): String = store.read(KEY_BASE_URL).orEmpty()

    fun saveBaseUrl(value: String?) = save(KEY_BASE_URL, value?.trim())

    fun token(): String? = store.read(KEY_TOKEN)

    fun saveToken(value: String?) = save(KEY_TOKEN, value?.let(YuBanToken::normalize))

    fun hasToken(): Boolean = !token().isNullOrBlank()

    fun proxyPassword(): String? = store.read(KEY_PROXY_PASSWORD)

    fun saveProxyPassword(value: String?) = save(KEY_PROXY_PASSWORD, value)

    private fun save(key: String, value: String?) {
        if (value.isNullOrBlank()) store.remove(key) else store.write(key, value)
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_TOKEN = "token"
        const val KEY_PROXY_PASSWORD = "proxy_password"
    }
}
