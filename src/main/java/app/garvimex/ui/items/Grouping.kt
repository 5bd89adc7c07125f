package app.garvimex.ui.items

/**
 * Private to this file, so only code here can name these.
 */
private enum class Grouping { Mentioned, Due, Done, Manual }
