/*
 * Implements ProviderKeys over one SecretStore, prefixing each provider id with "key-" so each
 * provider's key sits under its own entry.
 */
package app.garvimex.digest

import android.content.Context

/** 按提供商 id 分别保存密钥。 */
internal class EncryptedProviderKeys(context: Context) : ProviderKeys {
    private val store = SecretStore(context, "digest-secrets", "garvimex-llm-aes-v1")
    override fun has(id: String) = store.has("key-$id")
    override fun read(id: String) = store.read("key-$id")
    override fun write(id: String, key: String) = store.write("key-$id", key)
    override fun remove(id: String) = store.remove("key-$id")
}
