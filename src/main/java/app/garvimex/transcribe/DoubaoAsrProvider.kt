/*
 * Runs one speech-recognition request over a binary WebSocket and turns the server's packets into
 * an AsrResult or an AsrException. recognize holds a shared concurrency permit for the whole
 * request and lowers the shared limit when the server reports a concurrency limit.
 * recognizeRequest prepares the audio, opens the socket, sends one config frame, then streams
 * audio chunks and waits for the final packet. The listener's callbacks run on OkHttp threads and
 * report back only through two deferreds, opened and finished, which the coroutine awaits in that
 * order. The exchange runs under one timeout scaled to the audio length, and the socket is
 * cancelled on every exit path.
 */
package app.garvimex.transcribe

import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The read timeout of 0 disables per-read limits, so the withTimeout in recognizeRequest is the
 * only bound on a long stream; redirects and connection retries are turned off.
 */
class DoubaoAsrProvider(
    private val reader: AsrAudioReader,
    private val config: DoubaoConfig = DoubaoConfig(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build(),
    private val hotwords: () -> List<String> = { emptyList() },
) : AsrProvider {
    override suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult {
        return DoubaoConcurrency.global.withPermit {
            try {
                recognizeRequest(audio, key, beforeAudio)
            } catch (error: AsrException) {
                // Only errors flagged concurrencyLimited lower the shared limit, and the original
                // exception is rethrown unchanged either way.
                if (error.concurrencyLimited) DoubaoConcurrency.global.reduce()
                throw error
            }
        }
    }

    private suspend fun recognizeRequest(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult = withContext(Dispatchers.IO) {
        // Both vars are captured by the listener, so logId can be filled in from an OkHttp thread
        // by onOpen or by the first message that carries one.
        var logId: String? = null
        var socket: WebSocket? = null
        try {
            // The limit comes from the audio duration through config.timeoutFor, so longer
            // recordings get more time.
            withTimeout(config.timeoutFor(audio.durationMillis)) {
                // use closes the prepared audio only after the whole exchange, including the final
                // wait, has finished or failed.
                measureAsr(AsrPart.Prepare) { reader.prepare(audio) }.use { prepared ->
                    val opened = CompletableDeferred<Unit>()
                    // Only the first complete or completeExceptionally call takes effect and later
                    // ones are ignored, so whichever callback reports first decides the outcome.
                    val finished = CompletableDeferred<AsrResult>()
                    val incremental = DoubaoIncremental()
                    val request = Request.Builder()
                        .url(config.url)
                        .header("X-Api-Key", key)
                        .header("X-Api-Resource-Id", config.resourceId)
                        .header("X-Api-Connect-Id", UUID.randomUUID().toString())
                        .build()
                    val listener = object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            logId = TranscribePolicy.safeLogId(response.header("X-Tt-Logid"), key)
                            opened.complete(Unit)
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            try {
                                val packet = DoubaoProtocol.parse(bytes.toByteArray())
                                // Fall back to the log id carried in the result body.
                                if (logId == null) {
                                    val bodyLogId = packet.payload.optJSONObject("result")
                                        ?.optJSONObject("additions")
                                        ?.optString("log_id")
                                    logId = TranscribePolicy.safeLogId(bodyLogId, key)
                                }
                                // A packet with no code of its own falls back to the payload's
                                // code, and if that is absent too it defaults to 20_000_000, which
                                // counts as success. So code 0 or 20_000_000 passes, while any
                                // other code, or kind 0xF with any code, fails the request.
                                val code = packet.code ?: packet.payload.optLong("code", 20_000_000L)
                                if (packet.kind == 0xF || code !in setOf(0L, 20_000_000L)) {
                                    val limited = doubaoLimited(code, message = packet.payload.optString("message"))
                                    // A limited response is reported as a Server error with the
                                    // flag set, so recognize can lower the concurrency limit.
                                    finished.completeExceptionally(AsrException(if (limited) AsrError.Server else DoubaoProtocol.error(code), logId, concurrencyLimited = limited))
                                } else {
                                    // In incremental mode each partial payload is merged by
                                    // DoubaoIncremental, and only the packet marked final produces
                                    // the result.
                                    val payload = if (config.incrementalResults) incremental.accept(packet.payload, packet.final) else packet.payload
                                    if (packet.final) finished.complete(DoubaoProtocol.result(payload, audio.durationMillis, logId, audio.separateSpeakers))
                                }
                            } catch (_: Exception) {
                                // Any parse or mapping failure in this callback becomes a Protocol
                                // error instead of escaping into OkHttp.
                                finished.completeExceptionally(AsrException(AsrError.Protocol, logId))
                            }
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // Binary-only protocol: a text frame is anomalous and unparsable.
                            finished.completeExceptionally(AsrException(AsrError.Protocol, logId))
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            // A close before the final frame leaves the result unfinished; fail the wait
                            // instead of waiting for the timeout.
                            finished.completeExceptionally(AsrException(AsrError.Network, logId))
                            // Echoing the server's close code completes the close handshake.
                            webSocket.close(code, null)
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // With an HTTP response, the error comes from the X-Api-Status-Code
                            // header and the HTTP status. Without one, a socket timeout maps to
                            // Timeout and anything else to Network.
                            val error = if (response != null) {
                                DoubaoProtocol.error(response.header("X-Api-Status-Code")?.toLongOrNull(), response.code)
                            } else if (t is SocketTimeoutException) AsrError.Timeout else AsrError.Network
                            val statusCode = response?.header("X-Api-Status-Code")?.toLongOrNull()
                            val limited = doubaoLimited(statusCode, response?.code, response?.header("X-Api-Message"))
                            val failure = AsrException(
                                if (limited) AsrError.Server else error,
                                TranscribePolicy.safeLogId(response?.header("X-Tt-Logid"), key) ?: logId,
                                concurrencyLimited = limited,
                            )
                            // Both deferreds are failed, so whichever stage is waiting, connect or
                            // the final wait, is released with the same exception.
                            opened.completeExceptionally(failure)
                            finished.completeExceptionally(failure)
                            response?.close()
                        }
                    }
                    val ws = client.newWebSocket(request, listener)
                    socket = ws
                    // If the handshake fails, await rethrows the AsrException built in onFailure.
                    measureAsr(AsrPart.Connect) { opened.await() }
                    // The config frame goes out before any audio and carries the format, the
                    // current hotwords, the speaker setting and the incremental flag.
                    checkSend(ws.send(DoubaoProtocol.frame(
                        1,
                        0,
                        DoubaoProtocol.config(prepared.format, hotwords(), audio.separateSpeakers, config.incrementalResults),
                        true,
                    ).toByteString()))
                    var accounted = false
                    measureAsr(AsrPart.Upload) {
                        AsrAudioReader.chunks(prepared) { chunk, final ->
                            coroutineContext.ensureActive()
                            // If the server already finished, await rethrows its error. If it
                            // finished successfully before all audio was sent, that is still
                            // treated as a Protocol error.
                            if (finished.isCompleted) {
                                // The server finished before all audio was sent.
                                finished.await()
                                throw AsrException(AsrError.Protocol, logId)
                            }
                            if (!accounted) {
                                // Account for the request before the first audio byte is sent.
                                try {
                                    // Cancellation passes through, but any other failure here
                                    // becomes a Storage error, and no audio has been sent yet.
                                    beforeAudio()
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    throw AsrException(AsrError.Storage)
                                }
                                accounted = true
                            }
                            // Bound the socket's send queue on a slow uplink.
                            while (ws.queueSize() > 262_144L && !finished.isCompleted) delay(10L)
                            checkSend(ws.send(DoubaoProtocol.frame(
                                2,
                                if (final) 2 else 0,
                                chunk,
                            ).toByteString()))
                            // Pacing applies only between chunks, never after the final one.
                            if (config.paceMillis > 0 && !final) delay(config.paceMillis)
                        }
                        // Draining the queue here keeps transmit time inside the Upload
                        // measurement rather than the Wait measurement.
                        while (ws.queueSize() > 0 && !finished.isCompleted) delay(10L)
                    }
                    measureAsr(AsrPart.Wait) { finished.await() }
                }
            }
        } catch (error: TimeoutCancellationException) {
            // This is the overall timeout. It was thrown from the timeout context itself,
            // but it is not a caller cancellation and must report a timeout.
            coroutineContext.ensureActive()
            throw AsrException(AsrError.Timeout, logId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: AsrException) {
            throw error
        } catch (_: Exception) {
            // Any unexpected exception, for example from frame building, is reported as a Protocol
            // error carrying the known log id.
            throw AsrException(AsrError.Protocol, logId)
        } finally {
            // cancel tears the socket down at once on success, failure and timeout alike, and it
            // does nothing if the socket was never created.
            socket?.cancel()
        }
    }

    private fun checkSend(sent: Boolean) {
        // OkHttp's send returns false when the socket is closing, failed or its queue is full, so
        // a rejected frame is reported as a Network error.
        if (!sent) throw AsrException(AsrError.Network)
    }
}
