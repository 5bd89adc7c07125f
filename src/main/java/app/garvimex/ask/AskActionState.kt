/*
 * Lists the states an AskAction can hold; Pending comes first, not last.
 */
package app.garvimex.ask

enum class AskActionState {
    Pending,
    Done,
    Cancelled,
    Failed,
}
