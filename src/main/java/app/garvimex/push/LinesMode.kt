/*
 * Three line modes, Off, MeOnly and All, each carrying a title string.
 */
package app.garvimex.push

enum class LinesMode(val title: String) {
    Off(""),
    MeOnly(""),
    All("")
}
