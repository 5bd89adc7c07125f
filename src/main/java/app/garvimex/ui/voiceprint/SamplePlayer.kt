/*
 * Plays one voiceprint sample at a time and exposes playingKey and progress as Compose state. play
 * stops the current sample and transcript playback, may hold original-audio playback, and waits up
 * to 4 s for the capture service. It then prepares a MediaPlayer on IO and polls its position. A
 * request counter lets stop or a newer play cancel an older play that is still waiting.
 */
package app.garvimex.ui.voiceprint

import android.media.AudioAttributes
import android.media.MediaPlayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garvimex.AppGraph
import app.garvimex.capture.CaptureService
import app.garvimex.ui.transcript.LinePlayer

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
//  SamplePlayer — 声纹试听播放器
//
//  - 同一时刻只能有一条声纹在放
//  - 点第二条声纹会先停掉第一条，而不是两条同时响
// ─────────────────────────────────────────────────────────────────────────────
object SamplePlayer {

    /**
     * SupervisorJob keeps a failed ticker from cancelling the scope, and the Main dispatcher keeps
     * progress updates on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     *  当前这条正在播的声纹 key；没放就是 null。
     */
    var playingKey: String? by mutableStateOf(null)
        private set

    /** 当前播放进度 0f~1f——停下就回 0 */
    var progress: Float by mutableFloatStateOf(0f)
        private set

    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    /** 是否按住了原始音频的播放——停的时候照着松 */
    private var held = false

    /**
     *  防快速连点：只有最后一次 [play] 能把声音开起来。
     *
     *  每次进来先记个号，开口前核对号还是不是自己的：不是就关掉刚开的
     *  播放器。
     */
    private var request = 0L

    /**
     *  播一条声纹。
     *
     *  先停掉其他播放、按住原始音频，再等采集服务让出播放（最多 4 秒）。
     */
    suspend fun play(key: String, file: File) {
        stop()
        // Example: request is 0, so play A's stop makes it 1 and A takes 2. If play B starts while
        // A waits, B's stop makes it 3 and B takes 4, so A sees 2 ≠ 4 below and releases its
        // player.
        val myRequest = request + 1
        request = myRequest

        // 别的都让道
        LinePlayer.stop()

        // The hold is taken only when original audio is ready, and held records it so stop ends
        // exactly what was begun.
        if (AppGraph.isOriginalAudioReady) {
            AppGraph.originalAudio.beginPlayback()
            held = true
        }

        try {
            // 等采集服务让出播放——4 秒封顶，超时就直接放
            kotlinx.coroutines.withTimeoutOrNull(4_000) { CaptureService.awaitPlaybackRelease() }

            // prepare() blocks, so it runs on IO; a failure releases the half-built player before
            // the exception reaches the outer catch.
            val p = withContext(Dispatchers.IO) {
                MediaPlayer().apply {
                    try {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        setDataSource(file.path)
                        prepare()
                    } catch (e: Exception) {
                        release()
                        throw e
                    }
                }
            }
            if (myRequest != request) {          // 等待期间已经又点了别的
                p.release()
                return
            }
            p.setOnCompletionListener { stop() }
            player = p
            progress = 0f
            playingKey = key
            p.start()

            ticker = scope.launch {
                // The identity check ends the loop once stop or a later play has replaced player,
                // even if the cancel arrives late.
                while (isActive && player === p) {
                    // runCatching covers calls on a player that stop has already released; for
                    // example, a duration of 8000 ms and a position of 2000 ms give progress 0.25.
                    val d = runCatching { p.duration }.getOrDefault(0)
                    if (d > 0) {
                        progress = (runCatching { p.currentPosition }.getOrDefault(0).toFloat() / d).coerceIn(0f, 1f)
                    }
                    delay(50)
                }
            }
        } catch (e: Exception) {
            // Releases the hold and resets state if this is still the latest play, then rethrows
            // so the caller can show its message.
            if (myRequest == request) stop()
            throw e
        }
    }

    fun stop() {
        request++                      // 作废还没开口的那一次 play
        ticker?.cancel()
        ticker = null
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        playingKey = null
        progress = 0f
        if (held) {
            if (AppGraph.isOriginalAudioReady) AppGraph.originalAudio.endPlayback()
            held = false
        }
    }
}
