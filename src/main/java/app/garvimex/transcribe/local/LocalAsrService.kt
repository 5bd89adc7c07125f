/*
 * Runs offline speech recognition for bound clients. Requests arrive as Messenger messages on the
 * main looper and go into an unbounded channel, which one coroutine drains one request at a time.
 * Each request goes through audio loading, optional speaker diarization, pause-based chunking and
 * recognition, and replies are sent to the request's own Messenger, tagged with its id. The
 * recognizer is cached across requests under a key and rebuilt when the key changes or after a
 * failure in the recognition phase. Cancellation only marks an id, and the worker checks that mark
 * between stages and between chunks.
 */
package app.garvimex.transcribe.local

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import app.garvimex.transcribe.AsrAudioReader
import app.garvimex.transcribe.AsrSentence
import app.garvimex.transcribe.readPcm16
import app.garvimex.voiceprint.LocalSpeakerDiarizer
import app.garvimex.voiceprint.SpeakerTurns
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class LocalAsrService : Service() {
    data class Request(val id: String, val data: Bundle, val reply: Messenger)

    /**
     * A parallelism of one means only one coroutine runs here at a time, so recognizer,
     * recognizerKey and loads are never touched concurrently; SupervisorJob keeps the scope alive
     * when a child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private val queue = Channel<Request>(Channel.UNLIMITED)
    /**
     * Ids enter this set only while they are also in accepted, so cancels for unknown or finished
     * ids are ignored and the set stays bounded.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Counts requests that are waiting or running; e.g. with one running and one waiting, a new
     * request is told position 3.
     */
    private val queued = AtomicInteger()
    private val accepted = ConcurrentHashMap.newKeySet<String>()
    private var recognizer: OfflineRecognizer? = null
    /**
     * An empty key means no recognizer is loaded, so it never matches a real key.
     */
    private var recognizerKey = ""
    /**
     * Counts how many recognizers were built in this process; the count is returned with each
     * result.
     */
    private var loads = 0
    private val diarizer by lazy { LocalSpeakerDiarizer(this) }
    /**
     * Messages without an id are dropped; what 1 enqueues a request and what 7 requests
     * cancellation.
     */
    private val incoming = Messenger(Handler(Looper.getMainLooper()) { message ->
        val id = message.data.getString("id") ?: return@Handler true
        when (message.what) {
            1 -> {
                val reply = message.replyTo ?: return@Handler true
                accepted += id
                val position = queued.incrementAndGet()
                // The data is copied because the incoming Message is recycled once the handler
                // returns.
                val request = Request(id, Bundle(message.data), reply)
                // An unlimited channel rejects a send only after close(), so this failure path
                // undoes the counters and reports a failure.
                if (queue.trySend(request).isFailure) {
                    queued.decrementAndGet()
                    accepted -= id
                    send(request, 4) { bundle ->
                        bundle.putString("phase", "asr")
                    }
                } else {
                    send(request, 5) { bundle -> bundle.putInt("position", position) }
                }
            }
            // This only marks the id; the worker notices it before starting or between stages.
            7 -> if (id in accepted) cancelled += id
        }
        true
    })

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            for (request in queue) {
                try {
                    // The finally block clears both sets and the counter whether the request was
                    // skipped, finished or threw.
                    if (request.id !in cancelled) process(request)
                } finally {
                    cancelled.remove(request.id)
                    accepted.remove(request.id)
                    queued.decrementAndGet()
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = incoming.binder

    override fun onDestroy() {
        // The process is killed at the end, so loaded native models do not outlive the service.
        queue.close()
        scope.cancel()
        super.onDestroy()
        Process.killProcess(Process.myPid())
    }

    private fun send(request: Request, what: Int, fill: (Bundle) -> Unit = {}) {
        // Failures to deliver, such as a client that has died, are swallowed so the worker keeps
        // going.
        runCatching {
            request.reply.send(Message.obtain(null, what).apply {
                data = Bundle().also {
                    it.putString("id", request.id)
                    fill(it)
                }
            })
        }
    }

    private fun model(
        backend: LocalBackend,
        asrLanguage: LocalAsrLanguage,
    ): OfflineRecognizer {
        // The IllegalArgumentException and IllegalStateException thrown by these checks are caught
        // in process as ordinary failures of the asr phase.
        require(backend != LocalBackend.Npu || LocalModels.npuSupported())
        val spec = LocalModels.spec(backend)
        val directory = LocalModels.directory(this, spec)
        check(ModelVerification.ensure(directory, spec))
        val key = localRecognizerKey(spec, directory, asrLanguage)
        // The cached instance is reused only for an identical key; otherwise the old one is
        // released before the new one is built, so two are never held at once.
        recognizer?.let { loaded -> if (key == recognizerKey) return loaded }
        recognizer?.release()
        recognizer = null
        recognizerKey = ""
        val libraryDirectory = applicationInfo.nativeLibraryDir
        OfflineRecognizer.prependAdspLibraryPath(libraryDirectory)
        return OfflineRecognizer(
            config = localRecognizerConfig(
                backend,
                asrLanguage,
                spec,
                directory,
                libraryDirectory,
            ),
        ).also {
            // The cache is updated only after construction succeeds, so a failed build leaves it
            // empty.
            recognizer = it
            recognizerKey = key
            loads++
        }
    }

    private suspend fun process(request: Request) {
        // The phase is reported on failure and decides whether the cached recognizer is discarded.
        var phase = "audio"
        // This default is reported when a failure happens before the diarizer's decision is read.
        var speakerDecision = "未提供"
        val timings = mutableMapOf<String, Long>()

        // Adds the time spent in [block] to the entry for [name], also when it fails.
        suspend fun <T> timed(name: String, block: suspend () -> T): T {
            val start = SystemClock.elapsedRealtime()
            try {
                return block()
            } finally {
                timings[name] = (timings[name] ?: 0L) + SystemClock.elapsedRealtime() - start
            }
        }

        fun Bundle.timingFields() {
            for ((key, value) in timings) putLong(key, value)
            putString("speakerDecision", speakerDecision)
        }

        // Tells the client that processing has started before any work begins.
        send(request, 6)
        try {
            // A pcmPath must resolve, after canonicalization, to an asr-shared- file in the cache
            // directory and is read as raw PCM; otherwise path is decoded by AsrAudioReader.
            val path = request.data.getString("pcmPath")
            val input = timed("Prepare") {
                if (path != null) {
                    readLocalAudio(path, filesDir, cacheDir) { file ->
                        require(file.canonicalPath.startsWith("${cacheDir.canonicalPath}/asr-shared-"))
                        readPcm16(file)
                    }
                } else {
                    readLocalAudio(
                        request.data.getString("path"),
                        filesDir,
                        cacheDir,
                        AsrAudioReader(cacheDir)::readPcm,
                    )
                }
            }
            phase = "speakers"
            val useSpeakers = request.data.getBoolean("separateSpeakers", true)
            val turns = if (useSpeakers) timed("Diarize") {
                // A speakerCount of -1 means none was given; diarization progress goes out as the
                // same progress message used by recognition.
                diarizer.turns(input, request.data.getInt("speakerCount", -1)) { current, total ->
                    send(request, 2) {
                        it.putInt("done", current)
                        it.putInt("total", total)
                        it.putString("phase", "区分说话人")
                    }
                }
            } else listOf(SpeakerTurns.Turn(0, input.size, null))
            speakerDecision = if (useSpeakers) diarizer.lastDecision else "关闭"
            if (request.id in cancelled) return
            phase = "asr"
            // A missing or unknown backend throws here, inside the asr phase, so the failure also
            // drops the cached recognizer.
            val selected = LocalBackend.valueOf(request.data.getString("backend")!!)
            val language = LocalAsrLanguage.fromCode(request.data.getString("language") ?: "auto")
            val recognizer = timed("ModelLoad") { model(selected, language) }
            val plan = PauseChunks.split(input, turns)
            val timed = TimedSentences()
            val languages = linkedSetOf<String>()
            // Chunks without a known speaker get an uncertain tag only when exactly two speakers
            // were requested or the speakers setting is on.
            val allowSpeakerTags =
                useSpeakers && (request.data.getInt("speakerCount", -1) == 2 || LocalModels.speakersEnabled(this@LocalAsrService))
            timed("Recognize") {
                plan.forEachIndexed { index, chunk ->
                    coroutineContext.ensureActive()
                    // Leaving the Recognize block still records its time; the check after the loop
                    // then returns without sending a result.
                    if (request.id in cancelled) return@timed
                    val stream = recognizer.createStream()
                    try {
                        // Samples are scaled by 1/32768, so -32768 maps to -1.0, and are fed at 16
                        // kHz.
                        val floats = FloatArray(chunk.end - chunk.start) {
                            input[chunk.start + it] / 32768f
                        }
                        stream.acceptWaveform(floats, 16000)
                        recognizer.decode(stream)
                        val result = recognizer.getResult(stream)
                        // The linked set keeps each detected language once, in the order it was
                        // first seen.
                        languages += result.lang
                        // Chunks without a known speaker are grouped by where their group starts.
                        val speakerTag = chunk.speaker?.toString()
                            ?: chunk.groupStart.takeIf { allowSpeakerTags }?.let {
                                "uncertain:$it"
                            }
                        timed.append(result, chunk, speakerTag)
                    } finally {
                        // The stream is released even if decoding throws.
                        stream.release()
                    }
                    send(request, 2) {
                        it.putInt("done", index + 1)
                        it.putInt("total", plan.size)
                    }
                }
            }
            if (request.id in cancelled) return
            val segments = timed.result()
            send(request, 3) {
                it.timingFields()
                it.putStringArrayList("texts", ArrayList(segments.map(AsrSentence::text)))
                it.putStringArrayList(
                    "tags",
                    ArrayList(segments.map { segment -> segment.speakerTag.orEmpty() }),
                )
                it.putLongArray("starts", segments.map { segment -> segment.startMillis }.toLongArray())
                it.putLongArray("ends", segments.map { segment -> segment.endMillis }.toLongArray())
                // At 16 kHz there are 16 samples per millisecond; e.g. 48000 samples give 3000 ms.
                it.putLong("duration", input.size / 16L)
                it.putInt("pid", Process.myPid())
                it.putInt("loads", loads)
                it.putInt("timedChunks", timed.timedChunks)
                it.putInt("chunks", plan.size)
                it.putString("language", language.code)
                it.putStringArrayList("detectedLanguages", ArrayList(languages))
            }
        } catch (error: CancellationException) {
            // This must come before the Exception catch because CancellationException is an
            // IllegalStateException; rethrowing lets coroutine cancellation propagate.
            throw error
        } catch (error: Exception) {
            // Only a failure in the asr phase drops the recognizer, so the next request builds a
            // fresh one.
            if (phase == "asr") {
                runCatching { recognizer?.release() }
                recognizer = null
                recognizerKey = ""
            }
            send(request, 4) {
                LocalAsrFailure.write(it, phase, error)
                it.timingFields()
            }
        } catch (error: LinkageError) {
            send(request, 4) {
                LocalAsrFailure.write(it, phase, error)
                it.timingFields()
            }
        }
    }
}
