/*
 * Result of a mail action for one id: ok flag, status string and nullable reason.
 */
package app.garvimex.yuban

data class MailActionResult(
  val id: String,
  val ok: Boolean,
  val status: String,
  val reason: String?,
)
