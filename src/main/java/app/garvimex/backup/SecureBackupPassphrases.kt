/*
 * Stores the backup passphrase as one entry, "passphrase", in a SecretStore; writing null removes
 * the entry.
 */
package app.garvimex.backup

import android.content.Context
import app.garvimex.digest.SecretStore

class SecureBackupPassphrases(context: Context) : BackupPassphrases {
    private val store = SecretStore(context, "backup-encryption-secrets", "garvimex-backup-passphrase-v1")

    /**
     * has reports only whether the entry exists, without reading it.
     */
    override fun has(): Boolean = store.has("passphrase")

    override fun read() = store.read("passphrase")

    override fun write(value: String?) {
        if (value == null) store.remove("passphrase") else store.write("passphrase", value)
    }
}
