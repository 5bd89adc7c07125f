package app.garvimex.capture

/** One OCR text row with its bounds and optional grouping hints. */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val block: Int = 0,
    val speakerHint: String? = null,
    val bubbleKey: String? = null,
)
