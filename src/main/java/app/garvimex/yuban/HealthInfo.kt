/*
 * Immutable health snapshot with an ok flag, a mode string and two configured flags.
 */
package app.garvimex.yuban

data class HealthInfo(
  val ok: Boolean,
  val mode: String,
  val agentConfigured: Boolean,
  val browserConfigured: Boolean,
)
