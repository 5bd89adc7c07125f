/*
 * Column alignment for table cells, set by colons in the delimiter row.
 */
package app.garvimex.ui.markdown

enum class MdAlign { Start, Center, End }
