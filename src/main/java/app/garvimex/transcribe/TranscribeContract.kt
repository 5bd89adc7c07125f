/*
 * Declares the two integer bounds of the interval range, 15 and 720.
 */
package app.garvimex.transcribe

const val MIN_INTERVAL = 15
const val MAX_INTERVAL = 720
