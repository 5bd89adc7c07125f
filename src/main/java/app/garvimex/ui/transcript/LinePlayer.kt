/*
 * Plays the recorded audio behind a list of transcript lines as one continuous timeline, moving
 * from one segment file to the next. play filters the lines, builds a PlayTimeline and launches
 * startAt on a main-thread scope. startAt finds the segment's file, prepares a MediaPlayer, seeks
 * and starts it, and the player's completion listener moves on through nextSegment. A ticker polls
 * the player to update positionAt and the highlighted line. Play, pause, resume, seek and stop
 * each bump playRequest, and a suspended start compares its captured value afterwards, so only the
 * latest request ever starts sound.
 */
package app.garvimex.ui.transcript

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

import app.garvimex.AppGraph
import app.garvimex.capture.CaptureService
import app.garvimex.transcribe.TranscriptLine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 原声回放：按时间线播放一串话，**在录音段之间接着走**。
 *
 * 单例：各处界面共用同一份播放状态，页面离开或旋转时状态不跟着丢。
 *
 * 每段从该响的那一刻起放；放完接下一段；原声已不在的那段跳过（文字还在）。
 */
object LinePlayer {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main keeps the Compose
     * state and MediaPlayer calls on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set only after a start succeeds; it stays null while a start is still preparing, which is
     * the case resume handles through pending.
     */
    private var player: MediaPlayer? = null
    private var ticker: Job? = null
    /** 最近一次起播的目标（句子与绝对位置）；起播未完成时供恢复使用。 */
    private var pending: Pair<TranscriptLine, Long?>? = null

    /**
     * A non-null value is what makes active true; only stop clears it.
     */
    var currentLineId: Long? by mutableStateOf(null)
        private set
    var playing: Boolean by mutableStateOf(false)
        private set

    /** 当前播放位置（绝对毫秒）；进度条的显示基于它。 */
    var positionAt: Long by mutableLongStateOf(0L)
        private set

    /** 播放速度；换段后新播放器也按它设置。 */
    var speed: Float by mutableFloatStateOf(1f)
        private set

    /** 给界面显示的提示（原声不在、打不开、无法播放等）。 */
    var notice: String? by mutableStateOf(null)

    val active: Boolean get() = currentLineId != null

    // ── 可挑选的一串话：一份列表 ───────────────────────────────

    /** 现在回放的这串话；不在回放时为空。 */
    var allLines: List<TranscriptLine> by mutableStateOf(emptyList())
        private set
    internal var timeline: PlayTimeline? by mutableStateOf(null)
        private set
    var source: PlaySource? by mutableStateOf(null)
        private set
    /** 这串话涉及的段，按出现顺序去重。 */
    var segmentOrder: List<Long> by mutableStateOf(emptyList())
        private set

    /** 在整串时间线上已播放的时长。 */
    val elapsed: Long
        get() = timeline?.elapsed(currentSegment, positionAt) ?: 0L

    /** 现在在放全串里的第几段（0 起）。 */
    val segmentIndex: Int
        get() = segmentOrder.indexOf(currentSegment).coerceAtLeast(0)

    /**
     * 从 lines[[index]] 起播放这串话；没有所属段（segmentId ≤ 0）的话略过。
     * [leadMillis] 让首句提前这么多毫秒开始。
     */
    fun play(context: Context, lines: List<TranscriptLine>, index: Int, from: PlaySource? = null, leadMillis: Long = 0L) {
        // An out-of-range index or an empty list leaves all state untouched.
        if (lines.isEmpty() || index !in lines.indices) return
        this.context = context.applicationContext
        // For example, segment ids [3,0,3,5] with index 1 give drop → [0,3,5], then filter →
        // [3,5].
        queue = lines.drop(index).filter { it.segmentId > 0 }
        if (queue.isEmpty()) return
        allLines = queue
        timeline = PlayTimeline(queue)
        source = from
        // distinct keeps first-appearance order, so [3,3,5,3] becomes [3,5].
        segmentOrder = queue.map { it.segmentId }.distinct()
        session += 1
        val request = ++playRequest
        val first = queue.first()
        // A negative lead counts as 0; with startAt 10_000 and a lead of 500, atAbs is 9_500,
        // which startAt later clamps to the start of the segment file.
        scope.launch { startAt(first, atAbs = first.startAt - leadMillis.coerceAtLeast(0), request = request) }
    }

    /** 每次 play 加一，让界面知道换了一串。 */
    var session by mutableIntStateOf(0)
        private set

    /** 待播放的话（从当前段起）。 */
    private var queue: List<TranscriptLine> = emptyList()

    /** 应用级 Context，用于取 AudioManager 和注册广播。 */
    private var context: Context? = null
    /** 当前段音频文件的起始（绝对毫秒）；文件内位置 = 绝对 - segmentStart。 */
    private var segmentStart = 0L
    private var segmentId = 0L
    /** 正在播放的段，供界面计算进度与段序。 */
    private var currentSegment by mutableLongStateOf(0L)

    /**
     * 每次发起或打断播放都递增；挂起中的起播在恢复后比对它，对不上说明已被别的操作接手，放弃。
     */
    private var playRequest = 0L

    /** 暂停后延迟归还录音的任务。 */
    private var releaseLater: Job? = null
    private var captureHeld = false // 已调用 beginPlayback、尚未 endPlayback。

    private var noisyRegistered = false

    /**
     * 起播前的准备：取消延迟归还、让录音让路，并等转写服务释放音频设备（总共最多 4 秒）。
     * 设备释放不了就提示并归还。
     */
    private suspend fun preparePlayback(request: Long): Boolean {
        if (request != playRequest) return false
        releaseLater?.cancel(); releaseLater = null
        holdCapture()
        val ready = try {
            // The 4-second limit covers the release wait and the inner 1-second mode wait
            // together; a timeout yields null, so ready is false.
            withTimeoutOrNull(4_000) {
                CaptureService.awaitPlaybackRelease()
                // 放掉后音频模式可能还要几帧才从通话模式切回来；短暂等它退出，等不到也不卡住。
                val am = context?.getSystemService(AudioManager::class.java)
                // It polls every 25 ms while the mode is still in communication; after 1 second it
                // goes on anyway.
                withTimeoutOrNull(1_000) { while (am != null && am.mode == AudioManager.MODE_IN_COMMUNICATION) delay(25) }
                true
            } == true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // The request is checked again after the suspension, because pause or stop may have run
        // meanwhile.
        if (request != playRequest) return false
        // On failure the recording hold is handed back right away rather than left held.
        if (!ready) { notice = "录音设备尚未释放，请稍后重试"; releaseCapture() }
        return ready
    }

    private fun holdCapture() {
        // captureHeld prevents beginPlayback from being called twice. If the original audio isn't
        // ready, nothing is held and releaseCapture does nothing.
        if (captureHeld || !AppGraph.isOriginalAudioReady) return
        AppGraph.originalAudio.beginPlayback()
        captureHeld = true
    }

    private fun releaseCapture() {
        if (!captureHeld) return
        if (AppGraph.isOriginalAudioReady) AppGraph.originalAudio.endPlayback()
        captureHeld = false
    }

    fun toggle() = if (playing) pause() else resume()

    fun pause() {
        ++playRequest // 作废正在准备中的起播。
        // The player is paused only if it is really playing. A start that is still preparing is
        // cancelled by the playRequest bump above.
        player?.takeIf { it.isPlaying }?.pause()
        playing = false
        ticker?.cancel()
        releaseLater?.cancel()
        // 暂停 3 秒后仍未恢复才归还录音。
        releaseLater = scope.launch {
            delay(3_000)
            // Recording is handed back only if playback is still off after the delay; resume also
            // cancels this job.
            if (!playing) releaseCapture()
        }
    }

    fun resume() {
        // A null player means the last start never finished, so resume starts it again from the
        // saved line and position.
        val p = player ?: run {
            // 起播还在等待时被暂停：从原定位置重新起播。
            val (line, at) = pending ?: return
            if (queue.isEmpty()) return
            val request = ++playRequest
            releaseLater?.cancel(); releaseLater = null
            scope.launch { startAt(line, atAbs = at, request = request) }
            return
        }
        val request = ++playRequest
        releaseLater?.cancel(); releaseLater = null
        scope.launch {
            // 准备期间播放器被换掉或释放了就不再起播。
            if (!preparePlayback(request) || player !== p) return@launch
            if (!requestFocus()) { releaseCapture(); return@launch }
            p.start()
            // Speed is set after start because applySpeed skips a player that isn't playing.
            if (speed != 1f) applySpeed()
            playing = true
            tick()
        }
    }

    fun changeSpeed(value: Float) {
        speed = value
        applySpeed()
    }

    fun stop() {
        ++playRequest // 作废准备中的起播；它回来比对会发现不该再起了。
        ticker?.cancel(); ticker = null
        releaseLater?.cancel(); releaseLater = null
        // Each call is wrapped on its own, so a stop that throws still lets release run.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        playing = false
        currentLineId = null
        queue = emptyList()
        segmentOrder = emptyList()
        allLines = emptyList()
        timeline = null
        source = null
        abandonFocus()
        releaseCapture()
        if (noisyRegistered) {
            runCatching { context?.unregisterReceiver(noisy) }
            noisyRegistered = false
        }
    }

    /** 按整串时间线上的比例 [fraction] 跳转：仍在当前段就直接 seek，否则从目标段重新起播。 */
    fun seekFraction(fraction: Float) {
        val tl = timeline ?: return
        // The fraction is clamped and turned into elapsed milliseconds; for example, 0.5 of a
        // 60_000 total is 30_000. locate turns that into a segment and an absolute position.
        val (segId, at) = tl.locate((fraction.coerceIn(0f, 1f) * tl.total).toLong())
        // 同段且播放器还在 → 只 seek，不换段。
        if (segId == segmentId && player != null) {
            // The seek position inside the file is the absolute position minus the segment's
            // start.
            player?.seekTo((at - segmentStart).coerceAtLeast(0), MediaPlayer.SEEK_CLOSEST)
            positionAt = at
            // 高亮这段里起点不晚于目标（留 120 毫秒余量）的最后一句。
            allLines.lastOrNull { it.segmentId == segId && it.startAt <= at + 120 }?.let { currentLineId = it.id }
            return
        }
        // 队列从目标段的第一句起重建。
        val idx = allLines.indexOfFirst { it.segmentId == segId }.coerceAtLeast(0)
        queue = allLines.drop(idx)
        // The starting line is the last one in that segment that begins at or before the target,
        // or else the first line in the queue.
        val target = queue.filter { it.segmentId == segId && it.startAt <= at }.lastOrNull() ?: queue.first()
        val request = ++playRequest
        scope.launch { startAt(target, atAbs = at, request = request) }
    }

    /** 在整串时间线上前后跳 [ms] 毫秒。 */
    fun skipBy(ms: Long) {
        val tl = timeline ?: return
        // For example, elapsed 20_000, ms -5_000 and total 100_000 give 0.15. seekFraction clamps
        // the value, so skipping past either end lands on that end.
        seekFraction(((elapsed + ms).toFloat() / tl.total))
    }

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (i.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) pause() }
    }
    /**
     * Built once in requestFocus and reused, so abandonFocus gives up the same request that was
     * granted.
     */
    private var focus: AudioFocusRequest? = null

    /**
     * 从 [atAbs]（绝对毫秒；缺省为句首）起播放 line 所在的段。
     * 这段原声不在时跳到队列里的下一段；没有下一段就提示并停止。
     */
    private suspend fun startAt(line: TranscriptLine, atAbs: Long? = null, request: Long = playRequest) {
        // A lookup that throws is treated the same as missing audio.
        val view = if (AppGraph.isOriginalAudioReady) runCatching { AppGraph.originalAudio.locate(line.segmentId) }.getOrNull() else null
        if (request != playRequest) return // 等待期间已有新的播放操作，放弃本次。
        if (view == null || !view.file.exists()) {
            // 这段原声已不在：文字还在，跳过这段，直接放下一段。
            val skipped = queue.dropWhile { it.segmentId == line.segmentId }
            val next = skipped.firstOrNull() ?: run {
                notice = "这段录音已过保留期，只剩文字"
                stop(); return
            }
            queue = skipped
            // The recursive call passes the same request, so a newer operation still cancels the
            // whole chain of skips.
            startAt(next, request = request); return
        }
        val f = view.file
        ticker?.cancel()
        playing = false
        // The old player is released before the suspending preparation, so two players never exist
        // at once.
        player?.let { runCatching { it.release() } }
        player = null
        pending = line to atAbs
        // The context is null only if play has never been called.
        val c = context ?: return
        // The old player is already released here; if another operation takes over during the
        // wait, nothing is started and the player stays null until resume starts it again.
        if (!preparePlayback(request)) return
        // 拿不到音频焦点就不播。
        if (!requestFocus()) { notice = "现在无法播放声音"; releaseCapture(); return }
        // 播放中拔耳机时暂停，免得声音转到外放。只注册一次。
        if (!noisyRegistered) {
            runCatching {
                ContextCompat.registerReceiver(c, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
                noisyRegistered = true
            }
        }
        // 从 atAbs 或句首放起，但不早于这段文件的起点。
        val target = (atAbs ?: line.startAt).coerceAtLeast(view.startAt)
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(f.absolutePath); mp.prepare()
            val rel = (target - view.startAt).coerceAtLeast(0)
            mp.seekTo(rel, MediaPlayer.SEEK_CLOSEST)
            // When a file ends, the listener moves on to the queue's next segment.
            mp.setOnCompletionListener { scope.launch { nextSegment() } }
            mp.start()
        } catch (_: Exception) { mp.release(); notice = "这段原声打不开"; stop(); return }
        player = mp
        // These are set only after a successful start, so tick and seekFraction keep the old
        // segment until then.
        segmentStart = view.startAt; segmentId = line.segmentId; currentSegment = line.segmentId
        currentLineId = line.id
        positionAt = target                   // 立刻落在起点，进度条不闪到 0
        playing = true
        if (speed != 1f) applySpeed()
        tick()
    }

    /** 跳到下一段 / 上一段的段首。 */
    fun skipSegment() { scope.launch { nextSegment() } }

    fun previousSegment() {
        val tl = timeline ?: return
        // segmentIndex is never below 0, so on the first segment getOrNull(-1) returns null and
        // nothing happens.
        val prev = segmentOrder.getOrNull(segmentIndex - 1) ?: return
        val span = tl.spans.firstOrNull { it.segmentId == prev } ?: return
        // This seeks to the elapsed time where the previous segment's first span begins.
        seekFraction(tl.elapsed(prev, span.from).toFloat() / tl.total)
    }

    private suspend fun nextSegment() {
        // Only the current segment's lines at the front of the queue are dropped; when nothing is
        // left, playback stops.
        val skipped = queue.dropWhile { it.segmentId == segmentId }
        val next = skipped.firstOrNull() ?: run { stop(); return }
        queue = skipped
        // The default request is the playRequest value at this moment, so the chained start counts
        // as the newest operation.
        startAt(next)
    }

    private fun tick() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                val p = player ?: break
                // The player's position is relative to the file; adding segmentStart makes it
                // absolute. A call that throws reads as 0.
                positionAt = segmentStart + runCatching { p.currentPosition.toLong() }.getOrDefault(0L)
                // 当前该亮哪句 = 这段里起点不晚于已放位置（留 120 毫秒余量）的最后一句。
                queue.filter { it.segmentId == segmentId && it.startAt <= positionAt + 120 }
                    .lastOrNull()?.let { currentLineId = it.id }
                // A 150 ms poll sets how often progress and the highlight update.
                delay(150)
            }
        }
    }

    private fun applySpeed() {
        val p = player ?: return
        if (!p.isPlaying) return // 只在播放时设置速度。
        // Errors from setPlaybackParams are swallowed, so speed changes can quietly have no
        // effect.
        try { p.setPlaybackParams(PlaybackParams().setSpeed(speed).setPitch(1f)) }
        catch (_: Throwable) {}
    }

    /** 向系统要临时音频焦点；焦点被夺走时暂停。拿不到返回 false。 */
    private fun requestFocus(): Boolean {
        val c = context ?: return false
        val am = c.getSystemService(AudioManager::class.java) ?: return false
        // Transient gain is requested with speech attributes matching the player's.
        val req = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener { change ->
                if (change < 0) scope.launch { pause() } // 各种 LOSS：让路给电话等。
            }
            .build().also { focus = it }
        return am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonFocus() {
        val c = context ?: return
        val am = c.getSystemService(AudioManager::class.java) ?: return
        // Nothing is abandoned if focus was never requested.
        focus?.let { am.abandonAudioFocusRequest(it) }
    }
}
