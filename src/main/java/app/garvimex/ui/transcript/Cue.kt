package app.garvimex.ui.transcript

/** One transcript cue: its span and text. */
internal data class Cue(val start: Int, val end: Int, val text: String)
