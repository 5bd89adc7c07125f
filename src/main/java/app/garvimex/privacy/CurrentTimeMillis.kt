/*
 * Holds the system wall-clock reader as a function returning epoch milliseconds.
 */
package app.garvimex.privacy

internal val currentTimeMillisClock: () -> Long = System::currentTimeMillis
