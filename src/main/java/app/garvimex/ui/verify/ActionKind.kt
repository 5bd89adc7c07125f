/*
 * Classifies an action as one of three kinds; no behaviour attached.
 */
package app.garvimex.ui.verify

enum class ActionKind {
    Primary,

    Secondary,

    Danger,
}
