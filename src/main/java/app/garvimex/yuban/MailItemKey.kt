package app.garvimex.yuban

/** Maps a list index to the key of the mail at that index. */
class MailItemKey(
    private val key: (MailItem) -> Any,
    private val items: List<MailItem>,
) : (Int) -> Any {
    /**
     * Unlike the draft and notification keys, this returns a non-null key; an index outside items
     * throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
