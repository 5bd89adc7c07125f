package app.garvimex.ui.transcript

/** Default item content type of the transcript list: always null. */
internal object TranscriptItemDefaultKey : (Any?) -> Nothing? {
    /**
     * A null content type makes every item compatible, so any slot can be reused for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
