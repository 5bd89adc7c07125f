/*
 * Refers to the system wall clock, which returns epoch milliseconds when invoked.
 */
package app.garvimex.redo

private val redoClock = System::currentTimeMillis
