package app.garvimex.capture

/** A capture request for OCR. */
data class OcrRequest(
    val token: String,
    val at: Long,
    val screen: InputScreen,
    val context: Boolean,
    val shot: Int = 0,
)
