/*
 * Wraps the failover's hasBackup check as a plain function from preset to Boolean.
 */
package app.garvimex

import app.garvimex.digest.LlmFailover
import app.garvimex.digest.LlmPreset

fun failoverHasBackup(failover: LlmFailover): (LlmPreset) -> Boolean = failover::hasBackup
