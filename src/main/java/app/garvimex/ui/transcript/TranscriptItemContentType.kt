package app.garvimex.ui.transcript

import app.garvimex.transcribe.SegmentTranscript

/** Maps an item index to the content type of the item at that index. */
internal class TranscriptItemContentType(
    private val contentType: (SegmentTranscript) -> Any?,
    private val items: List<SegmentTranscript>,
) : (Int) -> Any? {
    /**
     * Items with equal content type can reuse each other's compositions; index must be within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
