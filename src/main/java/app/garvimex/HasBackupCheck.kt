/*
 * Reports whether the failover holds a backup for the given LLM preset.
 */
package app.garvimex

import app.garvimex.digest.LlmFailover
import app.garvimex.digest.LlmPreset

private class HasBackupCheck(
    private val failover: LlmFailover,
) {
    operator fun invoke(preset: LlmPreset): Boolean = failover.hasBackup(preset)
}
