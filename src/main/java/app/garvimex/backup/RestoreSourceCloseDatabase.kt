/*
 * Invoking this function object closes the wrapped capture database.
 */
package app.garvimex.backup

import app.garvimex.data.CaptureDatabase

class RestoreSourceCloseDatabase(
    private val database: CaptureDatabase,
) : () -> Unit {
    override fun invoke() {
        database.close()
    }
}
