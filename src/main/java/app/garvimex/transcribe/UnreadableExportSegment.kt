package app.garvimex.transcribe

/** A segment whose plaintext can't be read for export. */
internal class UnreadableExportSegment(val segmentId: Long) : Exception()
