/*
 * Copy options for points, original lines or both, each with a Chinese label.
 */
package app.garvimex.ui.today

enum class CopyMode(val label: String) { Points("仅要点"), Both("要点 + 原话"), Lines("仅原话") }
