/*
 * Carries one message's fields, with attachments in three forms: plain strings, names, and
 * MailAttachment objects, the last two empty by default.
 */
package app.garvimex.yuban

data class MailItem(
    val id: String,
    val threadId: String,
    val sender: String,
    val from: String,
    val to: List<String>,
    val subject: String,
    val body: String,
    val date: String,
    val unread: Boolean,
    val label: String,
    val attachments: List<String>,
    val messageId: String? = null,
    val attachmentNames: List<String> = emptyList(),
    val attachmentFiles: List<MailAttachment> = emptyList(),
)
