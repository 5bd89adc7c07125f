/*
 * Internal enum of four constants, visible only inside this module.
 */
package app.garvimex.ui.items

internal enum class Grouping { Mentioned, Due, Done, Manual }
