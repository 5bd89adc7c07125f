package app.garvimex.skills

// The kinds of value a card field can hold: free text, paragraph, bullets,
// quotes, a number, tags, a checklist, or a rating.
enum class FieldType { Text, Paragraph, Bullets, Quotes, Number, Tags, Checklist, Rating }
