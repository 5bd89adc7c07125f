/*
 * Stores, reads and removes string values keyed by a reference.
 */
package app.garvimex.push

interface PushSecrets {
    fun write(ref: String, value: String)
    fun read(ref: String): String?
    fun remove(ref: String)
}
