package app.garvimex.skills

// A card field's value; members that a field doesn't use keep their defaults.
data class FieldValue(
    val text: String? = null,
    val items: List<String> = emptyList(),
    val quotes: List<CardQuote> = emptyList(),
    val number: Double? = null,
    val unit: String? = null,
    val checked: List<Boolean> = emptyList(),
    val rating: Int? = null
)
