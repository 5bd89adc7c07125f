/*
 * Turns 16-bit PCM speech into a 192-value speaker embedding by feeding 80-band filterbank frames
 * from KaldiFbank to an ONNX model read from the app assets. The session is built once in the
 * constructor and is reused by every compute call until close releases it.
 */
package app.garvimex.voiceprint

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer

class CampPlusEmbedding(context: Context) : SpeakerEmbedding, AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val session = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(VoiceprintThreads.count)
        options.setInterOpNumThreads(1)
        val model = context.assets.open("voiceprint/campplus.onnx").use { stream -> stream.readBytes() }
        env.createSession(model, options)
    }
    private val fbank = KaldiFbank()

    override fun compute(pcm: ShortArray): FloatArray {
        // 24000 samples is 1.5 seconds at the 16 kHz rate the filterbank assumes; shorter input
        // throws IllegalArgumentException.
        require(pcm.size >= 24000) { "有效人声不足 1.5 秒" }
        val frames = fbank.compute(pcm)
        val input = FloatArray(frames.size * 80)
        // Flattens the frames row by row, so the buffer matches the [1, frames, 80] shape given to
        // the tensor.
        frames.forEachIndexed { index, frame -> frame.copyInto(input, index * 80) }
        OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, frames.size.toLong(), 80)).use { tensor ->
            session.run(mapOf("x" to tensor)).use { result ->
                val embedding = (result[0] as OnnxTensor).floatBuffer
                check(embedding.remaining() == 192)
                val raw = FloatArray(192).also(embedding::get)
                return VoiceprintMath.unit(raw)
            }
        }
    }

    override fun close() {
        session.close()
    }
}
