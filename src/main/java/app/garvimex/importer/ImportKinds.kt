package app.garvimex.importer

import app.garvimex.transcribe.TranscribeSource
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Where an import lands (例会/通话/培训): every import produces a kinded record that can be
 * looked up by id or by day.
 */
interface ImportKinds {
    /** The kind to pre-select for a pending import. */
    suspend fun suggest(pendingId: String): KindSuggestion

    /** The last kind used. */
    val lastKind: StateFlow<ImportKind?>

    /** Starts transcription of the pending file as an import of the given kind. */
    fun start(pendingId: String, startAt: Long, asr: TranscribeSource, kind: ImportKind)

    /**
     * Starts several pending files at once. With [merge] false each file is a recording of its own;
     * otherwise files close together may join one recording.
     */
    fun startBatch(pendingIds: List<String>, startAts: List<Long>, asr: TranscribeSource, kind: ImportKind, merge: Boolean)

    /** Transcribes the record again. */
    fun regenerate(recordId: Long)

    /**
     * Sets a new kind on an existing record; the kind is what fixes speaker separation and count.
     */
    fun changeKind(recordId: Long, kind: ImportKind)

    /** One recording by id, live. */
    fun record(id: Long): Flow<ImportRecord?>

    /** Every import on that day. */
    fun records(date: LocalDate): Flow<List<ImportRecord>>
}
