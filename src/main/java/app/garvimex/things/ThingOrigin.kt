package app.garvimex.things

/**
 * Where a record came from: Live is extracted from the transcript, Typed is added by hand.
 * Stored by name and read back with valueOf.
 */
enum class ThingOrigin { Live, Typed }
