package app.garvimex.audio

/**
 * The recording session ids this process opened, to answer "is this session
 * us". Bounded to the most recent ones.
 */
object OwnRecordingSessions {
    private const val MAX = 128
    // Insertion order is eviction order: a LinkedHashSet iterates in it.
    private val ids = LinkedHashSet<Int>()

    @Synchronized fun add(id: Int) {
        ids += id
        // Re-adding an id already present doesn't move it, so eviction follows first insertion.
        while (ids.size > MAX) ids.remove(ids.first())
    }

    @Synchronized fun contains(id: Int) = id in ids
}
