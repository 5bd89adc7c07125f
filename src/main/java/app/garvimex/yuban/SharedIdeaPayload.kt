package app.garvimex.yuban

/** Incoming share: text and/or a single image. */
data class SharedIdeaPayload(
    val id: Long = System.nanoTime(),
    val text: String? = null,
    val imageUri: String? = null,
    val focus: Boolean = false,
)
