package app.garvimex.capture

import android.content.Context
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.VoiceInputMeta
import app.garvimex.transcribe.VoiceInputMetadata
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Voice-input record settings in the `voice-input` preferences, and the store of what
 * [VoiceInputService] records: each sent voice input becomes a line of its own `voice-input`
 * segment, with the app and screen context as its metadata.
 */
class AndroidVoiceInputCapture(
    context: Context,
    private val database: CaptureDatabase,
    scope: CoroutineScope,
) : VoiceInputCapture, VoiceInputRecorder {
    private val prefs = context.getSharedPreferences("voice-input", Context.MODE_PRIVATE)
    private val current = MutableStateFlow(
        VoiceInputSettings(
            prefs.getBoolean("enabled", false),
            prefs.getBoolean("screenOcr", false),
            prefs.getStringSet("excluded", emptySet())!!.toSet(),
        ),
    )
    override val settings: StateFlow<VoiceInputSettings> = current.asStateFlow()
    override val serviceEnabled: StateFlow<Boolean> = VoiceInputService.connected

    private val recorded = database.voiceInput().observed()
    override val todayCount: StateFlow<Int> = recorded.map { lines ->
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        lines.count { it.startAt >= start }
    }.stateIn(scope, SharingStarted.Eagerly, 0)

    /** Newest first, one entry per package. */
    override val seenApps: StateFlow<List<InputApp>> = recorded.map { lines ->
        lines.mapNotNull { VoiceInputMetadata.read(it.voiceInputJson) }
            .distinctBy { it.packageName }
            .map { InputApp(it.packageName, it.app) }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    override fun update(settings: VoiceInputSettings) {
        check(
            prefs.edit()
                .putBoolean("enabled", settings.enabled)
                .putBoolean("screenOcr", settings.screenOcr)
                .putStringSet("excluded", settings.excludedPackages)
                .commit(),
        )
        current.value = settings
    }

    init {
        VoiceInputService.recorder = this
    }

    override fun records(packageName: String): Boolean =
        current.value.enabled && packageName !in current.value.excludedPackages

    override suspend fun record(text: String, meta: VoiceInputMeta, at: Long): Long {
        val dao = database.voiceInput()
        val segment = dao.segment(
            SegmentEntity(
                startAt = at, endAt = at, sourceId = "voice-input", path = "voice-input:${UUID.randomUUID()}", sizeBytes = 0,
                status = "Done", completedAt = at,
            ),
        )
        VoiceInputTrace.add("recorded ${text.length} chars in ${meta.packageName}")
        return dao.line(
            TranscriptLineEntity(
                segmentId = segment, startAt = at, endAt = at, text = text, speakerTag = null,
                speakerName = "我", voiceInputJson = VoiceInputMetadata.json(meta).toString(),
            ),
        )
    }
}
