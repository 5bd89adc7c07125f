/*
 * Immutable draft message holding to, cc and bcc recipient lists, subject, body and attachment
 * ids, plus nullable creation time, thread and reply-to ids.
 */
package app.garvimex.yuban

data class DraftItem(
  val id: String,
  val to: List<String>,
  val cc: List<String>,
  val bcc: List<String>,
  val subject: String,
  val body: String,
  val attachmentIds: List<String>,
  val createdAt: String?,
  val threadId: String?,
  val replyToMessageId: String?,
)
