package app.garvimex.ui.transcript

import app.garvimex.transcribe.TranscriptLine

/** Orders transcript lines by their start time. */
internal class TranscriptLineStartOrder : Comparator<TranscriptLine> {
    /**
     * Equal start times compare as 0; a stable sort keeps such lines in input order.
     */
    override fun compare(a: TranscriptLine, b: TranscriptLine): Int = a.startAt.compareTo(b.startAt)
}
