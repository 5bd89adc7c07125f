/*
 * Runs the Silero VAD ONNX model over 16 kHz samples in blocks of 512 and reports each block with
 * a speech flag and its RMS. accept gathers samples in pending until it holds 512. It then builds
 * a 576-float input from 64 context values plus the gained block. infer writes the model's
 * recurrent state back into state for the next block. finish flushes a zero-padded partial block,
 * and reset clears all carried data.
 */
package app.garvimex.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.sqrt

/** 512 帧 16k, 滑窗上下文 64, state [2,1,128] 跨块保留 */
class SileroVad(
    context: Context,
    private val sensitivity: VadSensitivity = VadSensitivity.DEFAULT,
) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val session = OrtSession.SessionOptions().use { opts ->
        opts.setIntraOpNumThreads(1)
        opts.setInterOpNumThreads(1)
        env.createSession(context.assets.open("silero_vad.onnx").use { it.readBytes() }, opts)
    }
    private var state = FloatArray(256)
    private var history = FloatArray(64)
    private val pending = ShortArray(512)
    private var size = 0

    fun reset() {
        state.fill(0F)
        history.fill(0F)
        pending.fill(0)
        size = 0
    }

    fun accept(frame: ShortArray, consume: (ShortArray, Boolean, Float) -> Unit) {
        var offset = 0
        while (offset < frame.size) {
            val copied = minOf(512 - size, frame.size - offset)
            frame.copyInto(pending, size, offset, offset + copied)
            size += copied
            offset += copied
            if (size == 512) {
                val frame = pending.copyOf()
                // Computes RMS over samples scaled by 1/32768; a block of all -16384 gives 0.5.
                val rms = sqrt(frame.sumOf { (it / 32768.0).let { v -> v * v } } / frame.size).toFloat()
                val input = FloatArray(64 + 512)
                history.copyInto(input, endIndex = 64)
                val gain = sensitivity.detectionGain(rms)
                for (i in frame.indices) input[64 + i] = (frame[i] / 32768F * gain).coerceIn(-1F, 1F)
                // RMS 低于门限的块: 状态清零, 概率记 0
                val probability = if (rms < sensitivity.rmsGate) {
                    state.fill(0F)
                    0F
                } else {
                    infer(input)
                }
                // The last 64 gained values become the next block's context, including after a
                // gated block.
                history = input.copyOfRange(512, 576)
                consume(frame, probability >= sensitivity.speechThreshold, rms.coerceIn(0F, 1F))
                size = 0
            }
        }
    }

    fun finish(consume: (ShortArray, Boolean, Float) -> Unit) {
        if (size == 0) return
        val remaining = size
        // The zero padding fills pending to exactly 512, so one block is emitted and then trimmed
        // back, e.g. 200 real samples get 312 zeros and are reported as 200.
        accept(ShortArray(512 - remaining)) { frame, speech, rms ->
            consume(frame.copyOf(remaining), speech, rms)
        }
    }

    /**
     * Passes the input as [1, 576], the state as [2, 1, 128] and the sample rate as a scalar; the
     * returned stateN overwrites state in place, and output element 0 is the speech probability.
     */
    private fun infer(input: FloatArray): Float = OnnxTensor.createTensor(
        env,
        FloatBuffer.wrap(input),
        longArrayOf(1, 64 + 512),
    ).use { x ->
        OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)).use { st ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(16000L)), longArrayOf()).use { sr ->
                session.run(mapOf("input" to x, "state" to st, "sr" to sr)).use { result ->
                    (result["stateN"].get() as OnnxTensor).floatBuffer.get(state)
                    (result["output"].get() as OnnxTensor).floatBuffer.get(0)
                }
            }
        }
    }

    override fun close() {
        session.close()
    }
}
