package app.garvimex.things

/**
 * Drafts for one typed line. available is false when the model could not be asked and [items]
 * is the plain fallback.
 */
data class ThingDrafts(val items: List<ThingDraft>, val available: Boolean)
