package app.garvimex.ui.items

// Per-section labels for AddHost.
class AddWords(
    val noun: String,
    val hintKey: String,
    val typeTitle: String,
    val typeSubtitle: String,
    val typeExample: String,
    val typeButton: String,
)
