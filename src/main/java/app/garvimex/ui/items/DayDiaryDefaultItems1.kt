package app.garvimex.ui.items

// Default content type for list items: none.
object DayDiaryDefaultItems1 : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
