/*
 * Defines three skip modes, each with a user-facing display title.
 */
package app.garvimex.envsound

enum class SkipMode(val title: String) {
    Off("关"),
    MarkOnly("只标记"),
    On("开"),
}
