/*
 * Returns the failover's hasBackup as a function value, the same shape as failoverHasBackup.
 */
package app.garvimex

import app.garvimex.digest.LlmFailover
import app.garvimex.digest.LlmPreset

fun failoverHasBackupCheck(failover: LlmFailover): (LlmPreset) -> Boolean = failover::hasBackup
