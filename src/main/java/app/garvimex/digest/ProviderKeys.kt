/*
 * Abstracts storing a secret key per provider id: check, read, remove, write.
 */
package app.garvimex.digest

/** provider 密钥存取抽象。 */
interface ProviderKeys {
    fun has(id: String): Boolean

    fun read(id: String): String?

    fun remove(id: String)
    fun write(id: String, key: String)
}
