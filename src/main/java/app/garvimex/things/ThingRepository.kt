package app.garvimex.things

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Store for things and their records. */
interface ThingRepository {
    /** Every Thing. */
    fun things(): Flow<List<Thing>>

    /** One Thing by id. */
    fun thing(id: Long): Flow<Thing?>

    /** Things matching [query]. */
    fun search(query: String): Flow<List<Thing>>

    /** Records awaiting review. */
    fun pending(): Flow<List<ThingRecord>>

    /** Every record for one Thing. */
    fun history(thingId: Long): Flow<List<ThingRecord>>

    /** The user's auto-detect preference. */
    val autoDetect: StateFlow<Boolean>

    /**
     * Sets the user's auto-detect preference that [autoDetect] exposes.
     */
    fun setAutoDetect(on: Boolean)

    /** Draft records from one line's text. */
    suspend fun draft(text: String): ThingDrafts

    /** Persist drafts as records. */
    fun add(drafts: List<ThingDraft>, origin: ThingOrigin, sourceText: String)

    /** Accept a record, optionally applying [edit] first or treating it as a new Thing. */
    fun accept(recordId: Long, edit: ThingEdit? = null, asNew: Boolean = false)

    /** Ignore a record. */
    fun ignore(recordId: Long)

    /** Set every record in [ids] to [status]. */
    fun setAll(ids: List<Long>, status: RecordStatus)

    /** Apply user corrections to a record. */
    fun editRecord(recordId: Long, edit: ThingEdit)

    /** Drop a record. */
    fun deleteRecord(recordId: Long)

    /** Drop a Thing. */
    fun deleteThing(thingId: Long)

    /** Mark a Thing as returned, optionally to [place]. */
    fun markReturned(thingId: Long, place: String? = null)

    /**
     * Gives a Thing a new name.
     */
    fun rename(thingId: Long, name: String)

    /**
     * Sets who owns a Thing.
     */
    fun setOwner(thingId: Long, owner: ThingOwner)
}
