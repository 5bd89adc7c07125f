package app.garvimex.review

/** Wall clock via System.currentTimeMillis. */
internal object RoomReviewRepositoryCurrentTimeMillis : () -> Long {
    /**
     * Wall-clock epoch milliseconds, which shift if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
