package app.garvimex.capture

import android.media.AudioAttributes
import android.media.AudioDeviceInfo

/**
 * The playback-state policy. [PlaybackMonitor] feeds it the live configurations. When the routed
 * output device is known (API 33+) it must be a built-in speaker; otherwise every active output
 * must be a built-in device and at least one of them a built-in speaker.
 */
object PlaybackPolicy {
    /**
     * True once playback reaches half the duration, rounded up: 5000 ms needs 2500 ms, 5 ms needs
     * 3 ms. A zero or negative duration never skips.
     */
    fun skip(durationMillis: Long, playbackMillis: Long, enabled: Boolean): Boolean =
        enabled && durationMillis > 0 && playbackMillis >= (durationMillis + 1) / 2

    fun speaker(usage: Int, routedType: Int?, outputs: List<Int>): Boolean {
        if (usage !in setOf(
                AudioAttributes.USAGE_MEDIA,
                AudioAttributes.USAGE_GAME,
                AudioAttributes.USAGE_UNKNOWN,
            )
        ) {
            return false
        }
        // A known routed device decides on its own, whatever the other outputs are.
        if (routedType != null) return routedType in setOf(
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
        )
        // An empty output list gives false, because any() fails.
        return outputs.all {
            it in setOf(
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_TELEPHONY,
            )
        } && outputs.any {
            it == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || it == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE
        }
    }
}
