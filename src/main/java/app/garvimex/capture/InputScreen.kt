package app.garvimex.capture

/** The app on screen when a voice input was sent, and the geometry OCR reads it with. */
data class InputScreen(
    val packageName: String,
    val app: String,
    val layout: OcrLayout,
)
