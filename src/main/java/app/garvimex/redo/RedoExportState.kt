package app.garvimex.redo

/** State of the engine's export flow; the engine only ever holds it idle. */
enum class RedoExportState { Idle }
