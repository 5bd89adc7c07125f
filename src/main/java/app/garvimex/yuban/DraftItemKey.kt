package app.garvimex.yuban

/** Maps a list index to the key of the draft at that index. */
class DraftItemKey(
    private val key: (DraftItem) -> Any,
    private val items: List<DraftItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; Compose requires each returned key to be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
