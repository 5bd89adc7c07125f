package app.garvimex.ui.transcript

import app.garvimex.transcribe.SegmentTranscript

/** Maps an item index to the key of the item at that index. */
internal class TranscriptItemKey(
    private val key: (SegmentTranscript) -> Any,
    private val items: List<SegmentTranscript>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, or the lazy list throws on duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
