/*
 * Pairs a string id with its import info, compared by value.
 */
package app.garvimex.importer

data class PendingImport(val id: String, val info: ImportInfo)
