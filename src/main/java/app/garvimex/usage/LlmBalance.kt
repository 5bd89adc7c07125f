package app.garvimex.usage

/** A provider-reported prepaid balance. */
data class LlmBalance(
    val total: Double,
    val granted: Double?,
    val toppedUp: Double?,
    val currency: String,
    val available: Boolean,
    val updatedAt: Long,
)
