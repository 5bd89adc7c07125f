/*
 * Keeps a flag saying whether any current playback configuration passes PlaybackPolicy.speaker,
 * recomputed whenever playback configurations or the list of output devices change. speakerPlaying
 * combines that flag with a rate-limited isMusicActive query. Both callbacks are registered before
 * the first refresh, and close unregisters them and makes the property report false.
 */
package app.garvimex.capture

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Tracks whether an active player is sending audio to the built-in speaker, re-evaluating on
 * playback configuration and output device changes.
 */
class PlaybackMonitor(context: Context) : AutoCloseable {
    private val manager = context.getSystemService(AudioManager::class.java)
    /**
     * Both callbacks are delivered on the main looper, so update runs there, while the fields are
     * volatile so that reads from other threads see the latest values.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val callback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
            update(configs)
        }
    }
    private val devices = object : AudioDeviceCallback() {
        // Device events carry no playback configurations, so refresh re-reads
        // activePlaybackConfigurations before re-evaluating.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    @Volatile
    private var speakerPlayer = false

    @Volatile
    private var musicActive = false

    /** 最後にisMusicActiveを確認した時刻。確認の頻度を抑えるために利用します。 */
    @Volatile
    private var checkedAt = 0L

    @Volatile
    private var closed = false

    init {
        manager.registerAudioPlaybackCallback(callback, handler)
        manager.registerAudioDeviceCallback(devices, handler)
        // The initial refresh covers playback that started before the callbacks were registered.
        refresh()
    }

    /**
     * スピーカーへ出力中のプレイヤーがあり、音楽が再生中の場合に true を返します。
     * isMusicActive の結果は ACTIVE_CHECK_MS の間キャッシュします。
     */
    val speakerPlaying: Boolean
        get() {
            if (closed || !speakerPlayer) return false
            val now = SystemClock.elapsedRealtime()
            // Because checkedAt starts at 0, the first read queries isMusicActive. For example, a
            // read at 1200 ms queries it, a read at 1500 ms reuses the cached value, and a read at
            // 1700 ms queries it again.
            if (now - checkedAt >= ACTIVE_CHECK_MS) {
                musicActive = manager.isMusicActive
                checkedAt = now
            }
            return musicActive
        }

    private fun refresh() {
        update(manager.activePlaybackConfigurations)
    }

    private fun update(configs: List<AudioPlaybackConfiguration>) {
        val speakers = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { it.type }
        speakerPlayer = configs.any { config ->
            val routed = if (Build.VERSION.SDK_INT >= 33) config.audioDeviceInfo?.type else null
            PlaybackPolicy.speaker(config.audioAttributes.usage, routed, speakers)
        }
    }

    override fun close() {
        manager.unregisterAudioPlaybackCallback(callback)
        manager.unregisterAudioDeviceCallback(devices)
        // The getter checks closed first, so a cached musicActive value is never returned after
        // close.
        closed = true
    }

    private companion object {
        /** isMusicActiveの結果をキャッシュする期間（ミリ秒）。 */
        const val ACTIVE_CHECK_MS = 500L
    }
}
