/*
 * IOException whose message is the user-facing text; it is not retryable by default.
 */
package app.garvimex.backup

import java.io.IOException

internal class BackupFailure(
    val human: String,
    val retryable: Boolean = false,
) : IOException(human)
