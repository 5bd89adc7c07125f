package app.garvimex.redo

/** What a Redo rerun does. */
enum class RedoScope {
    /** Rebuild the digest from the existing transcript. */
    DigestOnly,

    /** Transcribe, then digest. */
    TranscribeAndDigest,

    /** Transcribe without the digest. */
    TranscribeOnly,

    /** Merge the selected spans' existing transcript lines. */
    Merge,
}
