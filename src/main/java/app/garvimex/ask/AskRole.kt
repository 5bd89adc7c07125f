/*
 * Marks who wrote a message: the user or the assistant.
 */
package app.garvimex.ask

enum class AskRole { User, Assistant }
