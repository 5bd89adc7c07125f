/*
 * Vector helpers for 192-dimension speaker vectors: scaling to unit length, clamped cosine
 * similarity, averaging samples into one representative, a score threshold for naming, and
 * little-endian byte encoding.
 */
package app.garvimex.voiceprint

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.sqrt

internal object VoiceprintMath {
    // 说话人向量维度。
    const val DIMENSION = 192

    fun unit(vector: FloatArray): FloatArray {
        require(vector.isNotEmpty() && vector.all { it.isFinite() }) { "声纹向量无效" }
        // Example: [3, 4] has norm 5 and becomes [0.6, 0.8]; input with a NaN, an infinity or a
        // norm of at most 1e-10 throws.
        val norm = sqrt(vector.sumOf { value -> value * value.toDouble() })
        require(norm > 1e-10) { "声纹向量为空" }
        return FloatArray(vector.size) { index -> (vector[index] / norm).toFloat() }
    }

    fun cosine(
        a: FloatArray,
        b: FloatArray,
    ): Float {
        require(a.size == b.size)
        val first = unit(a)
        val second = unit(b)
        var dot = 0.0
        first.indices.forEach { index -> dot += first[index] * second[index].toDouble() }
        // Vectors pointing away from each other give a negative dot, which is clamped to 0.
        return dot.toFloat().coerceIn(0f, 1f)
    }

    fun representative(samples: List<FloatArray>): FloatArray {
        require(samples.isNotEmpty())
        val units = samples.map(::unit)
        val dimension = units.first().size
        require(units.all { it.size == dimension })
        // Example: [1, 0] and [0, 1] average to [0.5, 0.5], which unit turns into about [0.707,
        // 0.707].
        val mean = FloatArray(dimension) { index -> units.sumOf { vector -> vector[index].toDouble() }.toFloat() / samples.size }
        return unit(mean)
    }

    /**
     * Scores of 0.65 or more map to the fixed label; lower or null scores map to null.
     */
    fun name(score: Float?): String? = if (score != null && score >= 0.65f) "我" else null

    fun encode(vector: FloatArray): ByteArray =
        ByteBuffer
            .allocate(Float.SIZE_BYTES * vector.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .also { buffer -> vector.forEach(buffer::putFloat) }
            .array()

    fun decode(bytes: ByteArray): FloatArray {
        // Only exactly 768 bytes, 192 floats of 4 bytes each, are accepted.
        require(bytes.size == Float.SIZE_BYTES * DIMENSION) { "声纹样本格式无效" }
        val buffer =
            ByteBuffer
                .wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer()
        return FloatArray(buffer.remaining()).also(buffer::get)
    }
}
