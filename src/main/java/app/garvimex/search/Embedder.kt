/*
 * Contract for a named model that reports whether it is ready and maps text to a float vector.
 */
package app.garvimex.search

interface Embedder {
    val model: String
    fun ready(): Boolean
    fun embed(text: String, query: Boolean = false): FloatArray
}
