/*
 * Holds one attachment's metadata and derives its display name, size and type through
 * YuBanAttachments helpers, passing "附件" as the fallback name.
 */
package app.garvimex.yuban

data class MailAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val url: String,
) {

    val displayName: String
        get() = YuBanAttachments.safeName(name, "附件")

    val displaySize: String
        get() = YuBanAttachments.formatSize(size)

    val displayType: String
        get() = YuBanAttachments.typeLabel(mimeType, displayName)

    /**
     * A blank URL, even one of spaces only, makes the attachment non-downloadable.
     */
    val downloadable: Boolean
        get() = url.isNotBlank()
}
