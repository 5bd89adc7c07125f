package app.garvimex.ui.today

// Gives every item the null content type.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one type.
     */
    override fun invoke(item: Any?): Any? = null
}
