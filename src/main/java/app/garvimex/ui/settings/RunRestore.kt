package app.garvimex.ui.settings

import androidx.compose.runtime.MutableState

/**
 * The restore failures that mean a passphrase is needed: the backup is encrypted and none was
 * given, or the one given is wrong (the messages BackupEncryption fails with).
 */
internal val PASSPHRASE_ERRORS = listOf("这份备份加了密，请输入口令", "口令不对")

internal suspend fun runRestore(
    restore: suspend (String?) -> Result<Unit>,
    pass: String,
    needPass: MutableState<Boolean>,
    restoreError: MutableState<String?>,
    restoring: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    // A blank passphrase is sent as null. Success changes no state here.
    restore(pass.ifBlank { null }).fold(
        {},
        { e ->
            val message = e.message ?: "没恢复成功"
            if (message in PASSPHRASE_ERRORS) {
                needPass.value = true
            }
            // Only the first PASSPHRASE_ERRORS entry is replaced with the passphrase prompt; the
            // others show as they are.
            restoreError.value = if (message == PASSPHRASE_ERRORS.first()) {
                "这份备份加了密，请在上面输入口令后再恢复"
            } else {
                message
            }
            restoring.value = false
            confirm.value = false
        },
    )
}
