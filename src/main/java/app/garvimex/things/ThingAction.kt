/*
 * Lists four actions on a thing, each with its display title.
 */
package app.garvimex.things

enum class ThingAction(val title: String) {
    Placed("放在"),
    Lent("借给"),
    Returned("还回来了"),
    TakenAway("带走了"),
}
