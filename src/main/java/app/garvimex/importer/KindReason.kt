/*
 * Four reasons that can back a suggested import kind.
 */
package app.garvimex.importer

enum class KindReason { CallFolder, DualChannel, LastUsed, Default }
