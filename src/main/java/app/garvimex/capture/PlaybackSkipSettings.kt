package app.garvimex.capture

import kotlinx.coroutines.flow.StateFlow

/** On/off setting for playback skipping, exposed as a [StateFlow]. */
interface PlaybackSkipSettings {
    /**
     * Holds the current setting, so collectors can react to changes.
     */
    val enabled: StateFlow<Boolean>
    fun setEnabled(enabled: Boolean)
}
