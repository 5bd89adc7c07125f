/*
 * Holds the app's shared services as mutable lateinit properties on one singleton object, which
 * startup code assigns and the rest of the app reads directly. Reading any property before it is
 * assigned throws UninitializedPropertyAccessException, so consumers are expected to check the
 * matching flag first. Each flag is a getter that is evaluated again on every read, so it flips to
 * true as soon as its property is set, with no notification to anyone waiting. A lateinit property
 * cannot be reset to unassigned, so once a flag reads true it stays true, although the property
 * can still be replaced with another instance. Three flags combine several properties, while the
 * rest each mirror exactly one.
 */
package app.garvimex

import app.garvimex.ask.AskRepository
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureStatsRepository
import app.garvimex.capture.PlaybackSkipSettings
import app.garvimex.capture.SetupGuide
import app.garvimex.diary.DiaryRepository
import app.garvimex.digest.DigestProgress
import app.garvimex.digest.DigestTiming
import app.garvimex.digest.MemoryRepository
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.prompts.PromptTemplates
import app.garvimex.recordings.RecordingPacker
import app.garvimex.transcribe.AudioExporter
import app.garvimex.transcribe.TranscribeSettings
import app.garvimex.transcribe.TranscriptRepository
import app.garvimex.usage.LlmBalanceChecker

import kotlinx.coroutines.flow.StateFlow

/**
 * Process-scoped shared service graph.
 *
 * Each service is a `lateinit` property that is assigned once during startup;
 * the matching `is…Ready` flag reports whether it has been assigned yet.
 */
object AppGraph {
    /**
     * stats, setup and capture have no flag of their own; only isReady covers them, and it is true
     * only when all three are set, so code that needs just one of them still waits for the other
     * two.
     */
    lateinit var stats: CaptureStatsRepository
    lateinit var transcripts: TranscriptRepository
    lateinit var memory: MemoryRepository
    /**
     * Holds the progress flow itself rather than a snapshot, so a consumer collects from whatever
     * flow was assigned; any code that subscribes early has to check isDigestProgressReady first,
     * or the read throws.
     */
    lateinit var digestProgress: StateFlow<DigestProgress>
    lateinit var digestTiming: DigestTiming
    lateinit var setup: SetupGuide
    lateinit var prompts: PromptTemplates
    lateinit var ask: AskRepository
    lateinit var audioExporter: AudioExporter
    lateinit var diary: DiaryRepository
    lateinit var recordingPacker: RecordingPacker
    lateinit var transcribeSettings: TranscribeSettings
    lateinit var llmBalance: LlmBalanceChecker
    lateinit var capture: CaptureController
    lateinit var envSound: EnvSoundRepository

    lateinit var playbackSkip: PlaybackSkipSettings
    /**
     * isMemoryReady is the only flag that checks digestSettings, and it checks it together with
     * memory; isDigestTimingReady and isDigestProgressReady do not look at it.
     */
    lateinit var digestSettings: app.garvimex.digest.DigestSettings
    lateinit var voiceInput: app.garvimex.capture.VoiceInputCapture
    lateinit var llmProviders: app.garvimex.digest.LlmProviders
    lateinit var llmFailover: app.garvimex.digest.LlmFailover
    lateinit var recurrence: app.garvimex.recurrence.RecurrenceRepository
    lateinit var updater: app.garvimex.update.AppUpdater
    lateinit var skills: app.garvimex.skills.SkillRepository
    lateinit var segmentDeleter: app.garvimex.transcribe.SegmentDeleter
    lateinit var quietSchedule: app.garvimex.capture.QuietSchedule
    lateinit var inputs: app.garvimex.audio.InputDevices
    lateinit var asrSpeed: app.garvimex.transcribe.AsrSpeedSettings
    lateinit var review: app.garvimex.review.ReviewRepository
    lateinit var problemReports: app.garvimex.diagnostics.ProblemReports
    lateinit var push: app.garvimex.push.PushChannels
    lateinit var privacy: app.garvimex.privacy.PrivacyActions
    lateinit var usage: app.garvimex.usage.UsageRepository
    lateinit var originalAudio: app.garvimex.transcribe.OriginalAudio
    lateinit var exportJobs: app.garvimex.transcribe.ExportJobs
    lateinit var scan: app.garvimex.scan.ScanRepository
    lateinit var redo: app.garvimex.redo.RedoService
    lateinit var backup: app.garvimex.backup.BackupRepository
    lateinit var importKinds: app.garvimex.importer.ImportKinds
    lateinit var hotwords: app.garvimex.transcribe.HotwordSettings
    lateinit var voiceprint: app.garvimex.voiceprint.VoiceprintRepository
    lateinit var todoVoice: app.garvimex.digest.TodoVoiceInput
    lateinit var manualTodos: app.garvimex.digest.ManualTodos
    lateinit var rhythm: app.garvimex.digest.RhythmStats
    lateinit var things: app.garvimex.things.ThingRepository
    lateinit var importer: app.garvimex.importer.AudioImporter

    // === Boolean ready flags ===
    // Derived from `::x.isInitialized`, so no separate flag has to be kept in sync.
    val isReady: Boolean get() = ::capture.isInitialized && ::stats.isInitialized && ::setup.isInitialized
    /**
     * Requires both properties; for example, if transcripts is assigned but transcribeSettings is
     * not yet, this reads false, so code gated on it reads neither property.
     */
    val isTranscribeReady: Boolean get() = ::transcripts.isInitialized && ::transcribeSettings.isInitialized
    /**
     * memory and digestSettings are declared in separate groups above, but this flag reads true
     * only after both have been assigned, in whichever order that happens.
     */
    val isMemoryReady: Boolean get() = ::memory.isInitialized && ::digestSettings.isInitialized
    /**
     * From here to the end, each flag mirrors exactly one property and turns true the moment that
     * property is assigned, whether or not any other service is ready.
     */
    val isPlaybackSkipReady: Boolean get() = ::playbackSkip.isInitialized
    val isDiaryReady: Boolean get() = ::diary.isInitialized
    val isLlmBalanceReady: Boolean get() = ::llmBalance.isInitialized
    val isEnvSoundReady: Boolean get() = ::envSound.isInitialized
    val isVoiceInputReady: Boolean get() = ::voiceInput.isInitialized
    val isLlmProvidersReady: Boolean get() = ::llmProviders.isInitialized
    val isLlmFailoverReady: Boolean get() = ::llmFailover.isInitialized
    val isRecurrenceReady: Boolean get() = ::recurrence.isInitialized
    val isUpdaterReady: Boolean get() = ::updater.isInitialized
    val isSkillsReady: Boolean get() = ::skills.isInitialized
    val isSegmentDeleterReady: Boolean get() = ::segmentDeleter.isInitialized
    val isQuietScheduleReady: Boolean get() = ::quietSchedule.isInitialized
    val isInputsReady: Boolean get() = ::inputs.isInitialized
    val isAsrSpeedReady: Boolean get() = ::asrSpeed.isInitialized
    val isReviewReady: Boolean get() = ::review.isInitialized
    val isProblemReportsReady: Boolean get() = ::problemReports.isInitialized
    val isPushReady: Boolean get() = ::push.isInitialized
    val isPrivacyReady: Boolean get() = ::privacy.isInitialized
    val isUsageReady: Boolean get() = ::usage.isInitialized
    val isOriginalAudioReady: Boolean get() = ::originalAudio.isInitialized
    val isExportJobsReady: Boolean get() = ::exportJobs.isInitialized
    val isScanReady: Boolean get() = ::scan.isInitialized
    val isRedoReady: Boolean get() = ::redo.isInitialized
    val isBackupReady: Boolean get() = ::backup.isInitialized
    val isImportKindsReady: Boolean get() = ::importKinds.isInitialized
    val isHotwordsReady: Boolean get() = ::hotwords.isInitialized
    val isVoiceprintReady: Boolean get() = ::voiceprint.isInitialized
    val isTodoVoiceReady: Boolean get() = ::todoVoice.isInitialized
    val isManualTodosReady: Boolean get() = ::manualTodos.isInitialized
    val isRhythmReady: Boolean get() = ::rhythm.isInitialized
    val isThingsReady: Boolean get() = ::things.isInitialized
    val isImporterReady: Boolean get() = ::importer.isInitialized
    val isAskReady: Boolean get() = ::ask.isInitialized
    val isAudioExporterReady: Boolean get() = ::audioExporter.isInitialized
    val isRecordingPackerReady: Boolean get() = ::recordingPacker.isInitialized
    val isPromptsReady: Boolean get() = ::prompts.isInitialized
    /**
     * digestTiming and digestProgress are checked separately, so either one can be ready while the
     * other is not; code that uses both has to test both flags.
     */
    val isDigestTimingReady: Boolean get() = ::digestTiming.isInitialized
    /** Lets callers check whether [digestProgress] has been assigned before
     *  reading it, instead of risking an `UninitializedPropertyAccessException`. */
    val isDigestProgressReady: Boolean get() = ::digestProgress.isInitialized
}
