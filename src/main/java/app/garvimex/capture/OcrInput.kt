package app.garvimex.capture

/**
 * What OCR read from a screen frame: the input box [text], up to 20 context [lines] above it, the
 * chat [title], whether the input stood behind a terminal [prompt], and the last bubble on the
 * right side of a chat.
 */
data class OcrInput(
    val text: String,
    val lines: List<String>,
    val title: String?,
    val prompt: Boolean = false,
    val lastRightBubble: String? = null,
)
