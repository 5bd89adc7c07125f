package app.garvimex.update

/** Persistence for the updater's state. */
interface UpdateStore {
    fun string(key: String): String?
    fun long(key: String): Long
    /**
     * Writes several keys in one call; values may be null.
     */
    fun save(vararg values: Pair<String, Any?>)
}
