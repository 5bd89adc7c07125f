/*
 * Helpers for semantic search vectors. They scale a vector to unit length, store floats as
 * little-endian 4-byte values, score two vectors by dot product, and merge the keyword and
 * semantic result lists.
 */
package app.garvimex.search

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Vectors {
    fun normalize(values: FloatArray): FloatArray {
        require(values.all(Float::isFinite))
        val norm = kotlin.math.sqrt(values.fold(0.0) { total, value -> total + value.toDouble() * value })
        // An all-zero vector is rejected here. For example, [3, 4] has norm 5 and becomes [0.6,
        // 0.8].
        require(norm > 0)
        return FloatArray(values.size) { (values[it] / norm).toFloat() }
    }

    fun encode(values: FloatArray): ByteArray = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).also { data -> values.forEach(data::putFloat) }.array()
    fun decode(bytes: ByteArray, dim: Int): FloatArray {
        require(dim > 0 && bytes.size == dim * 4)
        val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(dim) { data.getFloat() }
    }
    /**
     * No division by the norms takes place, so this is cosine similarity only for vectors that
     * have been through normalize. A size mismatch returns negative infinity, so that pair sorts
     * last.
     */
    fun cosine(a: FloatArray, b: FloatArray) = if (a.size != b.size) Double.NEGATIVE_INFINITY else a.indices.fold(0.0) { total, index -> total + a[index].toDouble() * b[index] }

    // Reciprocal rank fusion of the keyword and semantic rankings.
    fun <T> merge(keyword: List<T>, semantic: List<T>): List<T> = listOf(keyword, semantic).foldIndexed(mutableMapOf<T, Double>()) { _, total, value ->
        value.distinct().take(20).forEachIndexed { rank, id -> total[id] = total.getOrDefault(id, 0.0) + 1 / (60.0 + rank + 1) }
        // Each list contributes 1/(61 + rank) for its first 20 distinct ids. An id ranked first in
        // both lists scores 2/61, above 1/61 for an id ranked first in only one. The stable sort
        // keeps insertion order on ties, which puts keyword hits first.
        total
    }.entries.sortedByDescending { it.value }.take(10).map { it.key }
}
