package app.garvimex.capture

/** Screen geometry for OCR: screen size, content area bounds and the keyboard top, if shown. */
data class OcrLayout(
    val width: Int,
    val height: Int,
    val contentTop: Int,
    val contentBottom: Int,
    val imeTop: Int?,
)
