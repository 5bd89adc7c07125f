package app.garvimex.ui.today

// Maps a list index to the key of the item at that index.
class NestedItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
