/*
 * Agent persona text fields, each defaulting to an empty string.
 */
package app.garvimex.yuban

data class AgentPersona(
    val role: String = "",
    val tone: String = "",
    val instructions: String = "",
)
