package app.garvimex.ui.transcript

import app.garvimex.transcribe.TranscriptLine

/** Orders transcript lines by their start time; used at a second sort site. */
internal class TranscriptLineStartOrderAlt : Comparator<TranscriptLine> {
    /**
     * Must stay identical to TranscriptLineStartOrder, or the two sort sites disagree on order.
     */
    override fun compare(a: TranscriptLine, b: TranscriptLine): Int = a.startAt.compareTo(b.startAt)
}
