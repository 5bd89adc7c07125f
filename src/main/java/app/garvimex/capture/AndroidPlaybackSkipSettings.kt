/*
 * Keeps the playback-skip flag in the "transcribe" preferences, defaulting to true, and updates
 * the StateFlow only after a synchronous write succeeds.
 */
package app.garvimex.capture

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

class AndroidPlaybackSkipSettings(context: Context) : PlaybackSkipSettings {
    private val prefs = context.getSharedPreferences("transcribe", Context.MODE_PRIVATE)
    override val enabled = MutableStateFlow(prefs.getBoolean("skipPlayback", true))

    override fun setEnabled(enabled: Boolean) {
        check(prefs.edit().putBoolean("skipPlayback", enabled).commit())
        this.enabled.value = enabled
    }
}
