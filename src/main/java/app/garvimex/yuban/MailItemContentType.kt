package app.garvimex.yuban

/** Maps a list index to the content type of the mail at that index. */
class MailItemContentType(
    private val contentType: (MailItem) -> Any?,
    private val items: List<MailItem>,
) : (Int) -> Any? {
    /**
     * Looks up by index, so items must match the list the index came from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
