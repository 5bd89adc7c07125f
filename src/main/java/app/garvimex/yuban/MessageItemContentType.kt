package app.garvimex.yuban

/** Maps a list index to the content type of the notification at that index. */
class MessageItemContentType(
    private val contentType: (NotificationItem) -> Any?,
    private val items: List<NotificationItem>,
) : (Int) -> Any? {
    /**
     * Looks up by index, so items must match the list the index came from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
