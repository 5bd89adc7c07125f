package app.garvimex.update

/** Persistence for the updater's state. */
internal interface UpdateStore {
    fun string(key: String): String?
    fun long_(key: String): Long
    /**
     * Writes several keys in one call; values may be null.
     */
    fun save(vararg values: Pair<String, Any?>)
}
