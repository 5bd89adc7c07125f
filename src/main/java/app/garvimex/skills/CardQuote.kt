package app.garvimex.skills

// A quote on a card: an optional source line id, the speaker, a timestamp and the quoted text.
data class CardQuote(val lineId: Long?, val speaker: String, val at: Long, val text: String)
