package app.garvimex.ui.today

// Gives every item the null content type.
object NestedDefaultItemKey : (Any?) -> Any? {
    /**
     * One null type for all, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}
