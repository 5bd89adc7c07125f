/*
 * Handles the binary framing used for a streaming recognition connection. It writes outgoing
 * frames with a 4-byte header and a big-endian payload length, and builds the JSON session config.
 * It parses incoming frames into Packet values, turns a result body into an AsrResult, and maps
 * server or HTTP error codes to AsrError.
 */
package app.garvimex.transcribe

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream

object DoubaoProtocol {
    // 头部 0x11：协议版本 1，头长 1×4 字节；第三字节高 4 位标记 JSON 序列化。
    fun frame(kind: Int, flags: Int, payload: ByteArray, json: Boolean = false): ByteArray = ByteBuffer.allocate(8 + payload.size).order(
        ByteOrder.BIG_ENDIAN,
    ).put(byteArrayOf(0x11, ((kind shl 4) or flags).toByte(), if (json) 0x10.toByte() else 0, 0x00))
        .putInt(payload.size)
        .put(payload)
        .array()

    /**
     * Audio is always declared as 16 kHz, 16-bit mono; the codec is opus only when format is
     * "ogg", and raw otherwise.
     */
    fun config(
        format: String,
        hotwords: List<String> = emptyList(),
        separateSpeakers: Boolean = true,
        incrementalResults: Boolean = true,
    ): ByteArray {
        val request = JSONObject()
            .put("model_name", "bigmodel")
            .put("enable_itn", true)
            .put("enable_punc", true)
            .put("enable_speaker_info", separateSpeakers)
            .put("show_utterances", true)
            .put("ssd_version", "200")
            .put("result_type", if (incrementalResults) "single" else "full")
        if (hotwords.isNotEmpty()) {
            // The hotwords object is stored under corpus.context as a serialized JSON string, not
            // as a nested object.
            request.put("corpus", JSONObject().put("context", JSONObject().put(
                "hotwords",
                JSONArray(Hotwords.doubao(hotwords).map { JSONObject().put("word", it) }),
            ).toString()))
        }
        return JSONObject()
            .put("user", JSONObject().put("uid", "garvimex"))
            .put("audio", JSONObject()
                .put("format", format)
                .put("codec", if (format == "ogg") "opus" else "raw")
                .put("rate", 16_000)
                .put("bits", 16)
                .put("channel", 1))
            .put("request", request)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Every failure, including failed require checks, gzip errors and malformed JSON, is rethrown
     * as AsrException(AsrError.Protocol).
     */
    fun parse(data: ByteArray): Packet {
        try {
            require(data.size >= 8)
            // The low nibble of byte 0 counts 4-byte header words, so 0x11 gives headerSize 4.
            val headerSize = (data[0].toInt() and 0x0F) * 4
            require(data[0].toInt() ushr 4 == 1 && headerSize >= 4 && headerSize <= data.size - 4)
            // Infix and and ushr evaluate left to right, so this reads (byte and 0xFF) ushr 4.
            val kind = data[1].toInt() and 0xFF ushr 4
            val flags = data[1].toInt() and 0x0F
            require(kind == 9 || kind == 15)
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            buffer.position(headerSize)
            // Flag bit 0 means a 4-byte sequence number precedes the payload size.
            val sequence = if (flags and 1 != 0) buffer.int else null
            // In kind-15 packets the error code is read as an unsigned 32-bit value.
            val errorCode = if (kind == 15) buffer.int.toLong() and 0xFFFF_FFFFL else null
            val payloadSize = buffer.int
            // The payload must fill exactly the rest of the frame and must not exceed 8 MiB.
            require(payloadSize >= 0 && payloadSize <= 8 * 1024 * 1024 && buffer.remaining() == payloadSize)
            val rawPayload = ByteArray(payloadSize).also { buffer.get(it) }
            val compression = data[2].toInt() and 0x0F
            require(compression in 0..1)
            val payloadBytes = if (compression == 1) {
                GZIPInputStream(rawPayload.inputStream()).use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    while (true) {
                        val n = input.read(chunk)
                        if (n < 0) break
                        // The decompressed size is capped at 8 MiB as well, checked before each
                        // chunk is written.
                        require(output.size() + n <= 8 * 1024 * 1024)
                        output.write(chunk, 0, n)
                    }
                    output.toByteArray()
                }
            } else rawPayload
            val serialization = data[2].toInt() and 0xFF ushr 4
            // 非 JSON 负载只在错误包中允许，此时给出空对象。
            val payload = if (serialization == 1) {
                JSONObject(payloadBytes.toString(Charsets.UTF_8))
            } else {
                require(kind == 15)
                JSONObject()
            }
            return Packet(kind, flags, sequence, errorCode, payload)
        } catch (e: Exception) {
            throw AsrException(AsrError.Protocol)
        }
    }

    data class Packet(val kind: Int, val flags: Int, val sequence: Int?, val code: Long?, val payload: JSONObject) {
        /**
         * Flag bit 1 marks the final packet.
         */
        val final: Boolean get() = flags and 2 != 0
    }

    /**
     * Blank utterances are skipped, and a missing start_time falls back to the previous
     * utterance's end.
     */
    fun result(
        body: JSONObject,
        fallbackDuration: Long,
        logId: String?,
        separateSpeakers: Boolean = true,
    ): AsrResult {
        val result = body.optJSONObject("result")
        val utterances = result?.optJSONArray("utterances")
        val sentences = mutableListOf<AsrSentence>()
        var cursor = 0L
        if (utterances != null) for (index in 0 until utterances.length()) {
            val item = utterances.optJSONObject(index) ?: continue
            val text = item.optString("text", "").trim()
            if (text.isEmpty()) continue
            // Both times are clamped to the audio length, so with fallbackDuration 10000 and
            // start_time 12000, start and end both become 10000.
            val start = item.optLong("start_time", cursor).coerceIn(0, fallbackDuration)
            val end = item.optLong("end_time", start).coerceIn(start, fallbackDuration)
            cursor = end
            val additions = item.optJSONObject("additions")
            // The speaker is null when additions is missing, when speaker_id is JSON null, or when
            // it is blank.
            val speaker = if (additions == null || additions.isNull("speaker_id")) {
                null
            } else {
                additions.optString("speaker_id").takeIf { it.isNotBlank() }
            }
            sentences.add(AsrSentence(start, end, text, if (separateSpeakers) speaker else null))
        }
        // If no usable utterances exist, the whole result.text becomes one sentence spanning 0 to
        // fallbackDuration.
        if (sentences.isEmpty()) {
            val text = result?.optString("text", "")?.trim().orEmpty()
            if (text.isNotEmpty()) sentences.add(AsrSentence(0, fallbackDuration, text))
        }
        // A reported audio_info.duration replaces fallbackDuration without any clamping.
        val reportedDuration = body.optJSONObject("audio_info")?.optLong("duration", fallbackDuration) ?: fallbackDuration
        return AsrResult(sentences.toList(), reportedDuration, logId)
    }

    /**
     * The branches are tested in order, so the Auth codes win first. Next, 429, HTTP 5xx or codes
     * of at least 55000000 give Server. Anything else, including both arguments null, gives
     * Protocol.
     */
    fun error(code: Long?, http: Int? = null): AsrError = when {
        code == 45_000_030L ||
            http == 401 || http == 403 ||
            code == 45_000_000L || code == 45_000_001L || code == 45_000_002L -> AsrError.Auth
        http == 429 || http != null && http >= 500 || code != null && code >= 55_000_000L -> AsrError.Server
        else -> AsrError.Protocol
    }
}
