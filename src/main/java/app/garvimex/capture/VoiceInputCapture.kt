package app.garvimex.capture

import kotlinx.coroutines.flow.StateFlow

/** The voice-input record switch and its state: what the accessibility service records. */
interface VoiceInputCapture {
    val settings: StateFlow<VoiceInputSettings>
    /** True while the accessibility service is connected. */
    val serviceEnabled: StateFlow<Boolean>
    /** Voice inputs recorded today. */
    val todayCount: StateFlow<Int>
    /** Apps voice input was recorded in, for the exclusion list. */
    val seenApps: StateFlow<List<InputApp>>
    fun update(settings: VoiceInputSettings)
}

/** Off by default; [excludedPackages] are never recorded. */
data class VoiceInputSettings(
    val enabled: Boolean = false,
    val screenOcr: Boolean = false,
    val excludedPackages: Set<String> = emptySet(),
)
