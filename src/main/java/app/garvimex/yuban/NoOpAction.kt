package app.garvimex.yuban

/** Callback that does nothing. */
private object NoOpAction : () -> Unit {
    /**
     * A single shared instance, passed wherever a callback is required.
     */
    override fun invoke() = Unit
}
