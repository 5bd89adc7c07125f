package app.garvimex.ui.today

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * A null from contentType passes through; bad indexes throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
