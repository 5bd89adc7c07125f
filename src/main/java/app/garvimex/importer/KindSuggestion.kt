/*
 * Pairs a suggested import kind with the reason for choosing it.
 */
package app.garvimex.importer

data class KindSuggestion(val kind: ImportKind, val reason: KindReason)
