package app.garvimex.transcribe

/** User-facing transcript state. */
enum class TranscriptStatus { Pending, Running, Done, Empty, Failed, SkippedPlayback, Abandoned, Quiet }
