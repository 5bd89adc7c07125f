package app.garvimex.yuban

/**
 * The outcome of a decide() call. [ok] is true when the decision was
 * applied or the item was already settled.
 */
sealed interface DecideResult {
  data class Applied(val status: String) : DecideResult
  data class AlreadySettled(val status: String) : DecideResult
  data class Stale(val message: String) : DecideResult
  data class Expired(val message: String) : DecideResult
  data class Forbidden(val message: String) : DecideResult
  data object Busy : DecideResult
  data class Failed(val message: String) : DecideResult

  /**
   * Every other case, Busy included, gives false, so callers needing the reason must match on the
   * subtype.
   */
  val ok: Boolean get() = this is Applied || this is AlreadySettled
}
