/*
 * Runs speech recognition in a separate service by binding to LocalAsrService and exchanging
 * Messenger messages, while keeping the caller's coroutine suspended until a reply arrives.
 * recognize registers a Pending entry under a random id, connects through connect/awaitBinding,
 * sends a request with what=1, and waits first for a start signal and then for the result. The
 * main-looper handler routes replies by that id: what=6 means started, 5 is the queue position, 2
 * is progress, 3 is the result and 4 is a failure. Binding, death, closing, idle and pending are
 * all read and written on the main thread, and broken() fails every open request whenever the
 * binding is lost.
 */
package app.garvimex.transcribe.local

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrPart
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.AsrSentence
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.transcribe.SegmentTimings
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 主进程端连接：通过 bindService 与 LocalAsrService 用 Messenger 通信。
 */
class LocalAsrConnection(private val context: Context) {
    /**
     * The scope runs on the main thread, like the handler and recognize, so the mutable state
     * below is only touched from one thread. SupervisorJob keeps a failing idle or death coroutine
     * from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var connection: ServiceConnection? = null
    /**
     * Set only when bindService returned true; disconnect uses it to decide whether to unbind and
     * whether a later connect must wait on closing.
     */
    private var bound = false

    // binding：当前这次绑定，绑通后给出服务端的 Messenger；
    // closing：上一次绑定的进程还没确认结束时，下一次 connect 先等它
    private var binding: CompletableDeferred<Messenger>? = null
    /**
     * Completed by this binding's binder death or by broken(); connect swaps in a fresh one for
     * each binding.
     */
    private var death = CompletableDeferred<Unit>()
    private var closing: CompletableDeferred<Unit>? = null
    /**
     * Delayed disconnect scheduled after the last request ends; cancelled whenever a new request
     * starts.
     */
    private var idle: Job? = null

    /**
     * started is released by message 6, 3 or 4, or by broken(). recognize waits on it before
     * starting the request timeout, so time spent queued in the service is not counted against the
     * budget.
     */
    private data class Pending(
        val started: CompletableDeferred<Unit>,
        val result: CompletableDeferred<AsrResult>,
        val progress: (String) -> Unit,
        // 进度文字里显示 NPU 还是 CPU
        val backend: LocalBackend,
        // 服务端回报的说话人判定和各阶段耗时记到这里
        val timings: SegmentTimings?,
    )

    /**
     * Keyed by the request's UUID string. An entry exists from the start of recognize until its
     * finally block.
     */
    private val pending = mutableMapOf<String, Pending>()

    // 最近一次成功转写时服务端回报的统计
    var lastMetrics: Metrics? = null
        private set

    /**
     * Values come from the result message keys pid, loads, timedChunks and chunks. language falls
     * back to "auto".
     */
    data class Metrics(
        val pid: Int,
        val modelLoads: Int,
        val timedChunks: Int,
        val chunks: Int,
        val language: String = "auto",
        val detectedLanguages: List<String> = emptyList(),
    )

    /**
     * A reply whose id is no longer in pending, for example after a timeout or cancellation, is
     * consumed and ignored.
     */
    private val receiver =
        Messenger(
            Handler(Looper.getMainLooper()) { msg ->
                val p = pending[msg.data.getString("id")] ?: return@Handler true
                // 结果（3）和失败（4）消息里带着服务端记下的说话人判定和各阶段耗时
                if (msg.what == 3 || msg.what == 4) {
                    // Missing decisions are recorded with a fixed placeholder text instead of
                    // being left unset.
                    p.timings?.speakerDecision = msg.data.getString("speakerDecision") ?: "未提供"
                }
                if (msg.what == 3 || msg.what == 4) {
                    // Only the stages whose keys are present in the bundle are added; absent
                    // stages leave the timings untouched.
                    listOf(AsrPart.Prepare, AsrPart.Diarize, AsrPart.ModelLoad, AsrPart.Recognize).forEach {
                        if (msg.data.containsKey(it.name)) {
                            p.timings?.add(it, msg.data.getLong(it.name))
                        }
                    }
                }
                when (msg.what) {
                    6 -> p.started.complete(Unit)
                    5 -> {
                        val position = msg.data.getInt("position")
                        // Position 1 or lower shows no waiting text.
                        if (position > 1) {
                            p.progress("等待前面的本地转写 · 队列 $position")
                        }
                    }
                    2 -> {
                        // A non-null phase marks the speaker-separation stage, which is shown as a
                        // percentage; otherwise done/total counts recognition chunks.
                        val phase = msg.data.getString("phase")
                        val done = msg.data.getInt("done")
                        // Raising total to at least 1 avoids division by zero. For example, done 3
                        // and total 8 give 100*3/8 = 37% with integer division.
                        val total = msg.data.getInt("total").coerceAtLeast(1)
                        p.progress(
                            if (phase != null) {
                                "区分说话人 · ${100 * done / total}%"
                            } else {
                                "${if (p.backend == LocalBackend.Npu) "NPU" else "CPU"} 识别文字 · 第 $done/$total 小段"
                            },
                        )
                    }
                    3 -> {
                        runCatching {
                            val texts = msg.data.getStringArrayList("texts").orEmpty()
                            val starts = requireNotNull(msg.data.getLongArray("starts"))
                            val ends = requireNotNull(msg.data.getLongArray("ends"))
                            val tags = msg.data.getStringArrayList("tags")
                            // Any missing array or length mismatch throws inside runCatching and
                            // is reported as a Protocol error.
                            check(texts.size == starts.size && starts.size == ends.size)
                            // Tags are optional: a missing or blank tag yields a null speaker for
                            // that sentence.
                            val sentences = texts.mapIndexed { i, text ->
                                AsrSentence(
                                    starts[i],
                                    ends[i],
                                    text,
                                    tags?.getOrNull(i)?.takeIf(String::isNotBlank),
                                )
                            }
                            val result = AsrResult(sentences, msg.data.getLong("duration"))
                            // 先记统计，再 complete 唤醒等待结果的一方
                            lastMetrics = Metrics(
                                msg.data.getInt("pid"),
                                msg.data.getInt("loads"),
                                msg.data.getInt("timedChunks"),
                                msg.data.getInt("chunks"),
                                msg.data.getString("language") ?: "auto",
                                msg.data.getStringArrayList("detectedLanguages").orEmpty(),
                            )
                            p.result.complete(result)
                        }.onFailure {
                            p.result.completeExceptionally(AsrException(AsrError.Protocol))
                        }
                        // Completing started here as well releases a caller whose start message
                        // never arrived; completing an already completed deferred has no effect.
                        p.started.complete(Unit)
                    }
                    4 -> {
                        // 失败也记一笔诊断
                        PipelineTimes.record(context, "${System.currentTimeMillis()} ${LocalAsrFailure.diagnostic(msg.data)}")
                        // 由服务端放进消息里的信息还原出对应的异常
                        p.started.complete(Unit)
                        // The failure is recorded in PipelineTimes before the caller is woken with
                        // the rebuilt exception.
                        p.result.completeExceptionally(LocalAsrFailure.exception(msg.data))
                    }
                }
                true
            },
        )

    /**
     * Called on binding failure, binder death, a lost connection or a bind timeout. It fails the
     * pending bind and every open request with LocalEngine, then tears the binding down.
     */
    private fun broken() {
        // 先标记这次绑定的进程已结束，等 closing 的一方就能放行
        death.complete(Unit)
        // binding may already be null if disconnect ran earlier.
        binding?.completeExceptionally(AsrException(AsrError.LocalEngine))
        pending.values.forEach {
            it.started.complete(Unit)
            it.result.completeExceptionally(AsrException(AsrError.LocalEngine))
        }
        disconnect()
    }

    /**
     * Safe to call repeatedly: unbinding happens only while bound is true.
     */
    private fun disconnect() {
        idle?.cancel()
        idle = null
        if (bound) {
            // 下一次 connect 要先等这次绑定的进程结束
            closing = death
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, so errors are swallowed.
            runCatching { context.unbindService(connection!!) }
        }
        bound = false
        connection = null
        // Clearing binding turns any late callbacks from the old ServiceConnection into no-ops,
        // because those callbacks compare binding by identity.
        binding = null
    }

    // 绑定完成后返回服务端的 Messenger
    private suspend fun connect(): Messenger {
        // Concurrent callers share an in-flight or established binding instead of binding twice.
        binding?.let { return awaitBinding(it) }

        // 上一个进程还没确认结束时先等它，超时后不再等
        closing?.let {
            // Waits at most REBIND_TIMEOUT_MS for the previous process; after that it binds
            // anyway.
            withTimeoutOrNull(REBIND_TIMEOUT_MS) { it.await() }
            closing = null
        }
        // Checked again because another caller may have started a binding while this one was
        // suspended.
        binding?.let { return awaitBinding(it) }

        val ready = CompletableDeferred<Messenger>()
        binding = ready
        // 每次绑定换一个新的 death，只由这次绑定的进程结束来完成
        val generation = CompletableDeferred<Unit>()
        // Captured locally so a stale binder's death completes only its own generation and never a
        // newer binding's death.
        death = generation
        val connection =
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // Callbacks from a connection that has since been replaced are ignored.
                    if (binding !== ready) return
                    try {
                        // The death callback runs on a binder thread, so it hops onto the
                        // main-thread scope before touching state.
                        binder.linkToDeath({
                            scope.launch {
                                generation.complete(Unit)
                                if (binding === ready) broken()
                            }
                        }, 0)
                        ready.complete(Messenger(binder))
                    } catch (_: Exception) {
                        // linkToDeath throws if the binder is already dead, which is treated like
                        // a lost connection.
                        broken()
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    if (binding === ready) broken()
                }

                override fun onBindingDied(name: ComponentName) {
                    if (binding === ready) broken()
                }

                override fun onNullBinding(name: ComponentName) {
                    if (binding === ready) broken()
                }
            }
        this.connection = connection
        bound = context.bindService(Intent(context, LocalAsrService::class.java), connection, Context.BIND_AUTO_CREATE)
        // When bindService fails, broken() completes ready exceptionally, so awaitBinding below
        // throws at once instead of waiting out the timeout.
        if (!bound) broken()
        return awaitBinding(ready)
    }

    // 绑定超时视为引擎故障
    private suspend fun awaitBinding(ready: CompletableDeferred<Messenger>): Messenger {
        try {
            return withTimeout(BIND_TIMEOUT_MS) { ready.await() }
        } catch (_: TimeoutCancellationException) {
            // Only the binding that timed out is torn down; a newer one is left alone.
            if (binding === ready) broken()
            throw AsrException(AsrError.LocalEngine)
        }
    }

    suspend fun recognize(
        audio: AsrAudio,
        backend: LocalBackend,
        language: LocalAsrLanguage = LocalAsrLanguage.Auto,
        progress: (String) -> Unit,
    ): AsrResult =
        withContext(Dispatchers.Main.immediate) {
            // 有请求在进行时不做闲置断开
            idle?.cancel()
            // A request that starts inside the idle window keeps the current binding alive.
            idle = null

            val id = UUID.randomUUID().toString()
            val pendingCall =
                Pending(
                    CompletableDeferred(),
                    CompletableDeferred(),
                    progress,
                    backend,
                    coroutineContext[SegmentTimings.Key],
                )
            // Registered before connecting, so a broken() during binding also fails this call.
            pending[id] = pendingCall
            var messenger: Messenger? = null
            try {
                messenger = connect()
                // replyTo routes every reply for this id back to the receiver handler.
                val request = Message.obtain(null, 1)
                request.replyTo = receiver
                request.data =
                    Bundle().apply {
                        putString("id", id)
                        putString("path", audio.file.path)
                        // 已解码好的 PCM 文件，没有时为 null
                        putString("pcmPath", audio.pcmFile?.path)
                        putString("backend", backend.name)
                        putString("language", language.code)
                        putBoolean("separateSpeakers", audio.separateSpeakers)
                        // -1 means no speaker count was given.
                        putInt("speakerCount", audio.speakerCount ?: -1)
                    }
                messenger.send(request)
                // No timeout applies here; only a message from the service or broken() releases
                // it.
                pendingCall.started.await()
                // 超时按音频时长放宽，至少 REQUEST_TIMEOUT_MS
                val budget = maxOf(REQUEST_TIMEOUT_MS, audio.durationMillis * 2 + 60_000)
                withTimeoutOrNull(budget) { pendingCall.result.await() } ?: throw AsrException(AsrError.LocalEngine)
            } finally {
                // An incomplete result means cancellation, a timeout or a failed connect.
                // messenger is null when connect failed, so nothing is sent in that case.
                if (!pendingCall.result.isCompleted) {
                    // 没拿到结果（取消或超时）时通知服务端取消这个 id
                    runCatching {
                        messenger?.let {
                            // what=7 asks the service to drop this id.
                            val cancel = Message.obtain(null, 7)
                            cancel.data = Bundle().apply { putString("id", id) }
                            it.send(cancel)
                        }
                    }
                }
                pending.remove(id)
                if (pending.isEmpty()) {
                    // 全部请求结束后闲置一段时间再断开
                    idle =
                        scope.launch {
                            delay(IDLE_MILLIS)
                            // Checked again after the delay in case a request arrived meanwhile.
                            if (pending.isEmpty()) disconnect()
                        }
                }
            }
        }

    companion object {
        // 等待绑定完成的上限
        private const val BIND_TIMEOUT_MS = 15_000L

        // 重新绑定前等待上一个进程结束的上限
        private const val REBIND_TIMEOUT_MS = 3_000L

        // 单次请求超时的下限
        private const val REQUEST_TIMEOUT_MS = 5 * 60_000L

        // 最后一个请求结束后多久断开绑定
        val IDLE_MILLIS = 360_000L

        // 按包名缓存的实例
        private val instances: MutableMap<String, LocalAsrConnection> = mutableMapOf()

        /**
         * Synchronized so callers on different threads get the same instance for a package. It
         * stores the application context rather than the caller's context.
         */
        @Synchronized
        fun get(context: Context): LocalAsrConnection =
            instances.getOrPut(context.packageName) {
                LocalAsrConnection(context.applicationContext)
            }
    }
}
