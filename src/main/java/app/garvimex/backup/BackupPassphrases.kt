/*
 * Contract for reading, writing and checking one stored backup passphrase, which may be null.
 */
package app.garvimex.backup

internal interface BackupPassphrases {
    fun read(): String?

    fun write(value: String?)

    fun has(): Boolean
}
