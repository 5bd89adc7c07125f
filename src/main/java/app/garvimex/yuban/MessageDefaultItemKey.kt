package app.garvimex.yuban

/** Default content type for notification list items: always null. */
object MessageDefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so all notifications share one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
