/*
 * One conversation turn: its text, plus whether it came from the user.
 */
package app.garvimex.skills

data class DraftTurn(val fromUser: Boolean, val text: String)
