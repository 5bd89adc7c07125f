package app.garvimex.things

/**
 * Whose thing it is. Stored by name and read back with valueOf, like [ThingAction].
 */
enum class ThingOwner(val title: String) {
    Mine("我的"),
    Family("家人的"),
}
