package app.garvimex.yuban

/** Default content type for draft list items: always null. */
object DraftDefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so all drafts share one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
