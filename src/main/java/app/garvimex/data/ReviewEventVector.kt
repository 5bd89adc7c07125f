/*
 * Row shape read by progressVectors; Vectors.decode turns vector into numbers using dim.
 */
package app.garvimex.data

data class ReviewEventVector(
    val refId: Long,
    val startAt: Long,
    val model: String,
    val dim: Int,
    val vector: ByteArray
)
