package app.garvimex.yuban

/** Maps a list index to the key of the notification at that index. */
class MessageItemKey(
    private val key: (NotificationItem) -> Any,
    private val items: List<NotificationItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; Compose requires each returned key to be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
