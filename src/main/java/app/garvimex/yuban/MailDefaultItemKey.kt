package app.garvimex.yuban

/** Default content type for mail list items: always null. */
object MailDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so all mails share one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
