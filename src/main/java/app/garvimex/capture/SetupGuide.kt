/*
 * Lists setup items, and opens an item or marks it done by key.
 */
package app.garvimex.capture

interface SetupGuide {
    fun items(): List<SetupItem>
    fun open(key: String)
    fun markDone(key: String)
}
