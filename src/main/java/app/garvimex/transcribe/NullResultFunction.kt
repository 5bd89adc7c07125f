/*
 * A private lambda that takes no arguments and always returns null.
 */
package app.garvimex.transcribe

private val NullResultFunction = { null }
