package app.garvimex.yuban

/** Maps a list index to the content type of the draft at that index. */
class DraftItemContentType(
    private val contentType: (DraftItem) -> Any?,
    private val items: List<DraftItem>,
) : (Int) -> Any? {
    /**
     * Looks up by index, so items must match the list the index came from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
