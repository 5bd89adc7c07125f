package app.garvimex.transcribe

/**
 * Wall-clock milliseconds since the Unix epoch, held as a function value.
 */
private val CurrentTimeMillis: () -> Long = System::currentTimeMillis
