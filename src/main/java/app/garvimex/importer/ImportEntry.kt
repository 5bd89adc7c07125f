package app.garvimex.importer

import app.garvimex.transcribe.TranscribeSource

/**
 * One queued import file as AndroidAudioImporter persists it. [startAt] is null until the user
 * starts the import; files started together as one recording share [recordKey] (the first file's
 * id) and the record's [recordName], [recordStart] and [recordEnd].
 */
data class ImportEntry(
    val pending: PendingImport,
    val startAt: Long? = null,
    val cancelled: Boolean = false,
    val asr: TranscribeSource? = null,
    val kind: ImportKind? = null,
    val source: String = "",
    /** Whether the two channels carry different voices; null until probed. */
    val dual: Boolean? = null,
    val channels: Int = 1,
    val recordKey: String? = null,
    val recordName: String? = null,
    val recordStart: Long? = null,
    val recordEnd: Long? = null,
)
