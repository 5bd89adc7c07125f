package app.garvimex.importer

/** An import step that failed for a reason the user can act on; [message] is shown as is. */
class ImportFailure(message: String) : Exception(message)
