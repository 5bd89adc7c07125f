/*
 * Turns text into a unit-length 512-value vector by running an ONNX model over BERT-style token
 * ids. The session and tokenizer are built on the first embed and cached in fields. Both embed and
 * close are synchronized on the instance, so setup, use and release never interleave. After close,
 * the next embed builds both again.
 */
package app.garvimex.search

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.LongBuffer

class LocalEmbedder(private val context: Context) : Embedder, AutoCloseable {
    private var session: OrtSession? = null
    private var tokenizer: BertTokens? = null
    override val model: String = "bge-small-zh-v1.5-int8-75c43b069aac4d136ba6bc1122f995fedcfd2781"
    override fun ready() = SearchModels.ready(context)

    @Synchronized
    override fun embed(text: String, query: Boolean): FloatArray {
        // Fails with IllegalStateException until the model files are ready, before anything is
        // loaded.
        check(ready())
        val env = OrtEnvironment.getEnvironment()
        // Created once, with two intra-op threads. The options object is closed by use once the
        // session exists.
        val sessionInstance = session ?: OrtSession.SessionOptions().use {
            it.setIntraOpNumThreads(2)
            env.createSession(SearchModels.file(context, SearchModels.weights).absolutePath, it)
        }.also { session = it }
        val tokens = (tokenizer ?: BertTokens(SearchModels.file(context, SearchModels.vocab).readLines()).also { tokenizer = it })
            .encode((if (query) "\u4e3a\u8fd9\u4e2a\u53e5\u5b50\u751f\u6210\u8868\u793a\u4ee5\u7528\u4e8e\u68c0\u7d22\u76f8\u5173\u6587\u7ae0\uff1a" else "") + text)
        val shape = longArrayOf(1, tokens.size.toLong())
        val inputs = LinkedHashMap<String, OnnxTensor>()
        try {
            inputs["input_ids"] = OnnxTensor.createTensor(env, LongBuffer.wrap(tokens), shape)
            // The input is a single unpadded sequence, so every position is attended.
            inputs["attention_mask"] = OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(tokens.size) { 1L }), shape)
            // All-zero segment ids are added only when the model declares this input.
            if (sessionInstance.inputNames.contains("token_type_ids")) inputs["token_type_ids"] = OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(tokens.size)), shape)
            return sessionInstance.run(inputs).use { result ->
                // The first 512 values are the vector of the leading token.
                Vectors.normalize(FloatArray(512).also { (result["last_hidden_state"].get() as OnnxTensor).floatBuffer.get(it) })
            }
        } finally {
            // Closes whichever tensors were created, even when creation or run throws.
            inputs.values.forEach(OnnxTensor::close)
        }
    }

    /**
     * Frees the native session. A later embed reloads it.
     */
    @Synchronized override fun close() {
        session?.close()
        session = null
        tokenizer = null
    }
}
