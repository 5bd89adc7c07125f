/*
 * Builds the app's whole service graph once per process and publishes it through AppGraph and a
 * few public fields, which screens, services and workers then read. onCreate runs in a fixed
 * order: crash handling first, an early return for the `:local_asr` process, a pending backup
 * restore before the lazy database is first opened, cache cleanup, and then settings,
 * repositories, runners and schedulers, each built from the ones before it. A few pairs depend on
 * each other, so lambdas or later assignments close the loop. All background work shares `scope`.
 * The public scheduling helpers delegate to `transcribeScheduler`, so they only work after
 * onCreate has finished in the main process.
 */
package app.garvimex

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.Operation
import androidx.work.WorkManager
import app.garvimex.ask.createAskRepository
import app.garvimex.audio.AndroidInputDevices
import app.garvimex.audio.OggGuard
import app.garvimex.backup.AndroidBackupRepository
import app.garvimex.backup.BackupRestore
import app.garvimex.capture.AndroidCaptureController
import app.garvimex.capture.AndroidPlaybackSkipSettings
import app.garvimex.capture.AndroidQuietSchedule
import app.garvimex.capture.AndroidSetupGuide
import app.garvimex.capture.AndroidVoiceInputCapture
import app.garvimex.capture.CaptureApp
import app.garvimex.capture.CaptureNotifications
import app.garvimex.capture.CaptureService
import app.garvimex.capture.CaptureStore
import app.garvimex.capture.CaptureWatchdog
import app.garvimex.capture.RoomCaptureStatsRepository
import app.garvimex.capture.SegmentFiles
import app.garvimex.data.CaptureDatabase
import app.garvimex.diagnostics.CrashRecords
import app.garvimex.diagnostics.LocalProblemReports
import app.garvimex.diary.LocalDiaryRepository
import app.garvimex.digest.AndroidAppointmentSettings
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.AndroidTodoVoiceInput
import app.garvimex.digest.DigestMode
import app.garvimex.digest.DigestRunner
import app.garvimex.digest.LlmClient
import app.garvimex.digest.RoomManualTodos
import app.garvimex.digest.RoomMemoryRepository
import app.garvimex.digest.RoomRhythmStats
import app.garvimex.envsound.LocalEnvSoundRepository
import app.garvimex.importer.AndroidAudioImporter
import app.garvimex.importer.AndroidImportKinds
import app.garvimex.importer.ImportSpeakers
import app.garvimex.importer.ImportTodoMerge
import app.garvimex.privacy.PrivacyCleanupWorker
import app.garvimex.privacy.RoomPrivacyActions
import app.garvimex.prompts.LocalPromptTemplates
import app.garvimex.push.AndroidPushChannels
import app.garvimex.push.ChannelNotifier
import app.garvimex.push.DailyMemorySource
import app.garvimex.push.LocalNotifier
import app.garvimex.push.attachSubscriptions
import app.garvimex.recordings.attachRecordingArchive
import app.garvimex.recurrence.RecurrenceAlarmScheduler
import app.garvimex.recurrence.RoomRecurrenceRepository
import app.garvimex.redo.AndroidAsrChooser
import app.garvimex.redo.AndroidRedoService
import app.garvimex.redo.createRedoEngine
import app.garvimex.redo.llmOptions
import app.garvimex.review.ReviewPreparation
import app.garvimex.review.ReviewScheduler
import app.garvimex.review.RoomReviewRepository
import app.garvimex.scan.AndroidScanRepository
import app.garvimex.search.EmbeddingScheduler
import app.garvimex.skills.LocalSkillRepository
import app.garvimex.skills.SkillFiles
import app.garvimex.skills.SkillGeneration
import app.garvimex.skills.SkillScheduler
import app.garvimex.things.createThings
import app.garvimex.transcribe.AndroidAsrSpeedSettings
import app.garvimex.transcribe.AndroidExportJobs
import app.garvimex.transcribe.AndroidHotwordSettings
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrAudioReader
import app.garvimex.transcribe.ConfiguredAsrProvider
import app.garvimex.transcribe.ExportSpeeds
import app.garvimex.transcribe.ImportAudioCleanupWork
import app.garvimex.transcribe.LocalAudioExporter
import app.garvimex.transcribe.LocalOriginalAudio
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.transcribe.PlaybackCaptureHold
import app.garvimex.transcribe.RoomTranscriptRepository
import app.garvimex.transcribe.SharedPcmFiles
import app.garvimex.transcribe.TranscribeRunner
import app.garvimex.transcribe.TranscribeScheduler
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.update.UpdateForegroundChecks
import app.garvimex.update.UpdateWork
import app.garvimex.update.createUpdater
import app.garvimex.usage.LlmBalanceChecker
import app.garvimex.usage.RoomUsageRepository
import app.garvimex.usage.UsagePurpose
import app.garvimex.voiceprint.CampPlusEmbedding
import app.garvimex.voiceprint.LocalVoiceprintRepository
import app.garvimex.voiceprint.SampleAudioStore
import app.garvimex.voiceprint.VoiceprintRerun
import app.garvimex.voiceprint.runSegment
import app.garvimex.yuban.ReminderHousekeeping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/** Service graph: Room, repositories and capture. */
class GarvimexApp : Application(), Configuration.Provider, CaptureApp {
    /** WorkManager starts on first use where the startup provider hasn't run (Robolectric, the host here). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Set in onCreate; the private setter keeps other code from swapping it, and reading it before
     * onCreate (or in the `:local_asr` process) throws because it is lateinit.
     */
    override lateinit var controller: AndroidCaptureController
        private set
    lateinit var digestRunner: DigestRunner
        private set
    lateinit var transcribeRunner: TranscribeRunner
        private set
    /**
     * Backs rescheduleDigest, enqueueTimedDigest and runTranscriptionNow; in the `:local_asr`
     * process onCreate returns before this is set, so those calls would throw there.
     */
    private lateinit var transcribeScheduler: TranscribeScheduler
    lateinit var voiceprintRepository: LocalVoiceprintRepository
        private set
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; every launch in
     * this class and most repositories built here share this scope, and nothing shown cancels it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val inputs by lazy { AndroidInputDevices(this@GarvimexApp) }
    /**
     * Lazy, so the database only opens on first access in onCreate, which comes after
     * BackupRestore.applyPending.
     */
    val database by lazy { CaptureDatabase.open(this@GarvimexApp) }
    /**
     * Its prefs also back the quiet schedule and the "enabled" check that decides whether the
     * capture watchdog is scheduled at the end of onCreate.
     */
    override val store by lazy { CaptureStore(this@GarvimexApp, database.capture()) }
    /** Quiet-hour capture schedule kept in the capture preferences. */
    override val quietSchedule by lazy {
        // `arm` sets the next wake-up for time `at`, and `onStart` hands the idle signal to the
        // capture service companion.
        AndroidQuietSchedule(
            store.prefs, arm = { at -> AndroidQuietSchedule.arm(this@GarvimexApp, at) },
            onStart = CaptureService.Companion::onQuietScheduleIdle,
        )
    }
    /**
     * Forced early in onCreate when `onSaved` is assigned, so every segment save then runs the
     * pending-save hook.
     */
    override val segmentFiles by lazy { SegmentFiles(this@GarvimexApp, database.capture(), scope) }

    /** Recompute the digest schedule; [changed] marks a change of the digest timing. */
    fun rescheduleDigest(changed: Boolean = false) {
        // A timing change goes through timingChanged; otherwise the existing settings are simply
        // rescheduled.
        if (changed) transcribeScheduler.timingChanged() else transcribeScheduler.scheduleDigest()
    }

    /** Schedule one timed digest point; returns the WorkManager operation. */
    fun enqueueTimedDigest(target: Long, expires: Long): Operation? =
        transcribeScheduler.enqueueTimed(target, expires)

    /**
     * True while the digest runs on time points and one of them still falls
     * on the local hour and minute of [target].
     */
    fun timedDigestValid(target: Long): Boolean {
        // Assigned near the end of onCreate, so this is only meaningful once the graph is built.
        val timing = AppGraph.digestTiming
        val at = Instant.ofEpochMilli(target).atZone(ZoneId.systemDefault())
        // The target is reduced to minutes of the local day and matched against timePoints; a
        // target at 08:30 gives 8*60+30 = 510, valid only if 510 is still listed and the mode is
        // TimePoints.
        return timing.mode.value == DigestMode.TimePoints &&
            at.hour * 60 + at.minute in timing.timePoints.value
    }

    /** Drain pending transcription now. */
    fun runTranscriptionNow() = transcribeScheduler.runNow()

    /** Recompute recurrence reminder times. */
    fun rescheduleRecurrence() {
        // Recurrence is created late in onCreate; until then the call does nothing instead of
        // touching an unset value.
        if (AppGraph.isRecurrenceReady) AppGraph.recurrence.scheduleReminders()
    }

    /**
     * Order matters here: later objects take earlier ones as constructor arguments, and some
     * lambdas refer to fields that are only assigned further down.
     */
    override fun onCreate() {
        super.onCreate()
        // Installed before anything else, so it also covers the `:local_asr` process, which
        // returns right after.
        val records = CrashRecords(this)
        records.installHandler()
        appDisplayName = getAppName(this)
        // The `:local_asr` process only gets the crash handler, not the app graph.
        if (Application.getProcessName().endsWith(":local_asr")) return
        // Before any repository opens the database.
        BackupRestore.applyPending(this)
        // Refreshed once in the background and again on every ACTION_TIME_CHANGED broadcast, i.e.
        // whenever the system clock is set.
        val speedSettings = AndroidAsrSpeedSettings(getSharedPreferences("asr-speed", MODE_PRIVATE), scope)
        AppGraph.asrSpeed = speedSettings
        scope.launch { speedSettings.refresh() }
        // Registered for the lifetime of the process and never unregistered; onReceive runs on the
        // main thread and calls refresh directly.
        registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    speedSettings.refresh()
                }
            },
            IntentFilter(Intent.ACTION_TIME_CHANGED),
        )
        OggGuard.init(this)
        // Temporary audio left in the cache by an earlier process.
        cacheDir.listFiles()?.filter { it.name.startsWith("asr-") && (it.extension == "pcm" || it.extension == "ogg") }?.forEach { it.delete() }
        cacheDir.listFiles()?.filter { it.name.startsWith("todo-voice-") && it.extension == "wav" }?.forEach { it.delete() }
        // First access of the lazy database, so the backup restore above has already run.
        AppGraph.usage = RoomUsageRepository(database.memory(), database.transcribe(), getSharedPreferences("usage", MODE_PRIVATE))
        AppGraph.prompts = LocalPromptTemplates(this)
        AppGraph.inputs = inputs
        AppGraph.playbackSkip = AndroidPlaybackSkipSettings(this)
        // Notification channels are created before any component that may post to them.
        CaptureNotifications.channels(this)
        LocalNotifier.ensureChannels(this)
        controller = AndroidCaptureController(this, store)
        AppGraph.capture = controller
        AppGraph.quietSchedule = quietSchedule
        AppGraph.voiceInput = AndroidVoiceInputCapture(this, database, scope)
        val asrSettings = AndroidTranscribeSettings(this)
        val scheduler = TranscribeScheduler(this, asrSettings)
        transcribeScheduler = scheduler
        // Each saved segment triggers saveSegmentAfterPending with this scheduler.
        segmentFiles.onSaved = { saveSegmentAfterPending(scheduler, this@GarvimexApp) }
        val asrProvider = AndroidHotwordSettings(this, database.voiceprint(), scope)
        AppGraph.hotwords = asrProvider
        AppGraph.importer = AndroidAudioImporter(this, scope)
        // The first lambda reads voiceprintRepository, which is only assigned a few lines below;
        // that is fine as long as nothing requests a rerun before that assignment.
        val voiceprintRerun = VoiceprintRerun(
            scope, { voiceprintRepository.run() }, transcribeRunNow(scheduler),
        )
        val pcmReader = AsrAudioReader(cacheDir)
        // One shared PCM cache, handed to voiceprint, environment sound and the transcription
        // runner, so decoded audio can be reused between them instead of decoded per user.
        val sharedPcm = SharedPcmFiles(cacheDir, pcmReader::decodeForExport)
        // Audio is read through the shared PCM cache, and the embedding factory builds a new
        // CampPlusEmbedding instance on each call.
        voiceprintRepository = LocalVoiceprintRepository(
            database, scope, { audio -> sharedPcm.read(audio, pcmReader::readPcm) }, { CampPlusEmbedding(this) }, voiceprintRerun::request,
            sampleAudioStore = SampleAudioStore(SampleAudioStore.directory(this)),
        )
        AppGraph.voiceprint = voiceprintRepository
        val envSound = LocalEnvSoundRepository.create(
            this, database, scope,
            voiceprintRepository::recognizesMeBeforeTranscribe,
            transcribeRunNow(scheduler),
            sharedPcm,
        )
        AppGraph.envSound = envSound
        // Audio cleanup runs inside the voiceprint repository's cleanup guard, and playback
        // toggles a capture hold through the capture service.
        val originalAudio = LocalOriginalAudio(
            database.transcribe(), getSharedPreferences("transcribe", MODE_PRIVATE), scope,
            guard = { block -> voiceprintRepository.withAudioCleanup(block) },
            playback = PlaybackCaptureHold(
                scope,
                hold = { active -> CaptureService.onCaptureHold(active) },
            ),
        )
        AppGraph.originalAudio = originalAudio
        // Assigned afterwards because originalAudio already needs voiceprintRepository in its
        // constructor.
        voiceprintRepository.cleanupOriginalAudio = originalAudio::cleanup
        // Discarding a recording drops the current capture and then signals privacy idle;
        // deletions go through the segment files and voiceprint guards.
        val privacyActions = RoomPrivacyActions(
            database,
            discardRecording = { CaptureService.discardCurrent(); CaptureService.onPrivacyIdle() },
            recentFiles = segmentFiles::withRecentDeletion,
            voiceprintGuard = voiceprintRepository::withPrivacyDeletion,
            removeFeatures = voiceprintRepository::removeFeatures,
            scheduleCleanup = { PrivacyCleanupWorker.enqueue(this) },
        )
        PrivacyCleanupWorker.start(this)
        AppGraph.privacy = privacyActions
        // The same object serves both as the privacy actions and as the segment deleter.
        AppGraph.segmentDeleter = privacyActions
        AppGraph.audioExporter = LocalAudioExporter(
            cacheDir, database.transcribe(), ExportSpeeds(getSharedPreferences("export-speeds", MODE_PRIVATE))
        ) { PipelineTimes.record(this, it) }
        // Clears leftover export state at startup before the export jobs are created.
        AppGraph.audioExporter.cleanup()
        AppGraph.exportJobs = AndroidExportJobs(this, AppGraph.audioExporter, scope)
        val transcripts = RoomTranscriptRepository(
            this, database.transcribe(), asrSettings, scheduler, scope
        )
        // priceHint reads the current ASR hourly price from usage each time it is called, not once
        // here.
        val asrChooser = AndroidAsrChooser(
            this, asrSettings, scope,
            priceHint = { AppGraph.usage.price.value.asrPerHour },
        )
        // Local transcription always runs; a cloud source needs internet, and
        // an unmetered link when the settings ask for Wi-Fi only.
        val sourceReachable = { source: TranscribeSource ->
            if (source == TranscribeSource.Local) true
            else {
                // With no active network there are no capabilities, so any cloud source counts as
                // unreachable.
                val net = getSystemService(ConnectivityManager::class.java)
                val caps = net.getNetworkCapabilities(net.activeNetwork)
                // Example: with Wi-Fi only on and the device on metered mobile data, INTERNET
                // passes but NOT_METERED fails, so a cloud source is unreachable.
                caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) && (!asrSettings.wifiOnly.value ||
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            }
        }

        // For beforeTranscribe, if envSound returns false the segment is transcribed; if it
        // returns true, finishEnvSkip marks the segment SkippedEnv and the runner stops, unless it
        // updated 0 rows, in which case transcription goes ahead. Progress is only forwarded to
        // PipelineProgress when total is above zero.
        transcribeRunner = TranscribeRunner(
            database.transcribe(),
            ConfiguredAsrProvider(this, asrSettings, asrProvider::merged),
            asrSettings::config,
            transcripts::updateState,
            {
                // Tests the currently configured source, while sourceNetwork below tests whichever
                // source is passed in. Both apply the same internet and Wi-Fi-only rule.
                if (asrSettings.source.value == TranscribeSource.Local) true
                else {
                    val net = getSystemService(ConnectivityManager::class.java)
                    val caps = net.getNetworkCapabilities(net.activeNetwork)
                    caps != null && caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) && (!asrSettings.wifiOnly.value ||
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                }
            },
            updateProgress = { total, done ->
                transcripts.updateProgress(total, done)
                if (total > 0) PipelineProgress.progress(done, total)
            },
            ready = { asrSettings.ready.value },
            // envSound answers true for a segment it skips, the runner goes on with true: a skipped
            // segment leaves Running as SkippedEnv, unless it was restored meanwhile.
            beforeTranscribe = { segment ->
                !envSound.beforeTranscribe(segment) ||
                    database.transcribe().finishEnvSkip(segment.id, System.currentTimeMillis()) == 0
            },
            sourceNetwork = sourceReachable,
            recordTiming = { PipelineTimes.recordSegment(this, it) },
            separateSpeakers = speedSettings::effectiveSeparateSpeakers,
            defaultSource = { asrSettings.source.value },
            beginBatch = { envSound.beginBatch() },
            endBatch = { envSound.endBatch() },
            sharedPcm = sharedPcm,
            afterSegment = { segment ->
                val current = database.transcribe().segment(segment.id) ?: return@TranscribeRunner
                // With speaker separation off, only an imported channel that
                // may hold speakers still gets identified.
                if (current.separateSpeakers != false ||
                    (current.importChannel != null && current.speakerCount != 0)
                ) {
                    // Runs when speaker separation is true or unset, or for an imported channel
                    // whose speakerCount is unset or non-zero; e.g. separation false, channel set
                    // and speakerCount 0 skips it. A segment that no longer exists ends the hook
                    // early.
                    PipelineProgress.stage(PipelineProgress.Stage.Voiceprint)
                    try {
                        voiceprintRepository.runSegment(segment.id)
                    } finally {
                        // In finally, so the stage goes back to Transcribe even when runSegment
                        // throws.
                        PipelineProgress.stage(PipelineProgress.Stage.Transcribe)
                    }
                }
            },
        )

        // Transcribes the bundled test clip with the given key.
        asrSettings.testKey = { secret ->
            val probe = File.createTempFile("asr-test-", ".ogg", cacheDir)
            try {
                // The runner takes a file, so the bundled clip is copied into a temp file named
                // like the "asr-" cache files removed at startup.
                assets.open("asr-test.ogg").use { input ->
                    FileOutputStream(probe).use { input.copyTo(it) }
                }
                transcribeRunner.test(AsrAudio(probe, "ogg", 3007), secret)
            } finally {
                // Deleted even when the test throws; if the process dies first, the startup sweep
                // of "asr-*.ogg" removes it.
                probe.delete()
            }
        }
        // Any change to the transcription settings lets the scheduler re-plan work in `scope`.
        asrSettings.onChanged = { scheduler.settingsChanged(scope) }

        val redoClient = LlmClient()
        // Usage from settings calls is booked under Other on today's local date in ISO form, e.g.
        // "2024-05-01".
        val digestSettings = AndroidDigestSettings(this, redoClient) { reply ->
            database.memory().addUsage(
                LocalDate.now().toString(),
                reply.promptTokens,
                reply.completionTokens,
                UsagePurpose.Other,
            )
        }
        AppGraph.llmFailover = digestSettings.failover
        // Returns the repository and its extraction step; the extraction step is handed to the
        // digest runner.
        val (thingRepository, thingExtraction) = createThings(
            this, database, scope, digestSettings,
        ) { AppGraph.prompts.text("things") }
        AppGraph.things = thingRepository
        val skillScheduler = SkillScheduler(this)
        // Unlike transcription, networkAllowed only checks for internet and ignores the Wi-Fi-only
        // setting.
        digestRunner = DigestRunner(
            this, database.memory(), redoClient, digestSettings,
            template = { AppGraph.prompts.text("digest") },
            networkAllowed = {
                val net = getSystemService(ConnectivityManager::class.java)
                val caps = net.getNetworkCapabilities(net.activeNetwork)
                caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            },
            voiceprintReady = { voiceprintRepository.state.value.ready },
            hotwords = asrProvider::merged,
            afterDigest = { changed ->
                ImportTodoMerge.all(database)
                skillScheduler.afterDigest(changed)
            },
            isMedia = database.envSound()::media,
            unseparated = database.transcribe()::unseparated,
            thingExtraction = thingExtraction,
        )

        val speakerEmbedding = { CampPlusEmbedding(this) }
        val importSpeakers = ImportSpeakers(
            database, pcmFor = { audio -> pcmReader.readPcm(audio) }, embeddingFor = speakerEmbedding,
        )
        // The cast holds because the importer assigned earlier is an AndroidAudioImporter; import
        // work runs inside withIdleAudio, and changes either run transcription now or re-plan it.
        AppGraph.importKinds = AndroidImportKinds.create(
            this, database, AppGraph.importer as AndroidAudioImporter, scope,
            digestSettings, redoClient, importSpeakers, { block -> transcribeRunner.withIdleAudio { block() } },
            afterChange = scheduler::runNow, afterTranscripts = { scheduler.settingsChanged(scope) },
        )

        val redoEngine = createRedoEngine(
            this, database, asrChooser, asrSettings, digestSettings, redoClient,
            asrProvider::merged,
            { AppGraph.prompts.text("digest") },
            { AppGraph.prompts.text("merge") },
            { ids -> voiceprintRepository.recognizeRedo(ids) },
            sourceReachable,
        )
        // Redo shares the transcription runner's idle-audio guard, so it only touches audio while
        // the runner is idle.
        AppGraph.redo = AndroidRedoService(
            this, database, asrChooser, redoEngine, scope,
            { llmOptions(digestSettings) },
            { digestSettings.presetId.value },
            { block -> transcribeRunner.withIdleAudio { block() } },
        )
        AppGraph.digestProgress = digestRunner.progress
        val appointmentSettings = AndroidAppointmentSettings(this)
        // The retry callback launches retryFailedThenDigest in `scope`, so the caller never waits
        // for it.
        AppGraph.memory = RoomMemoryRepository(
            database.memory(), digestRunner,
            { scope.launch { retryFailedThenDigest(this@GarvimexApp, scheduler) } },
            scope, appointmentSettings,
            { EmbeddingScheduler.enqueue(this, true) },
        )
        val recurrenceScheduler = RecurrenceAlarmScheduler(this, database.recurrence(), scope)
        AppGraph.recurrence = RoomRecurrenceRepository(database.recurrence(), scope, recurrenceScheduler)
        // Reminders are scheduled right away; from here on rescheduleRecurrence takes effect.
        AppGraph.recurrence.scheduleReminders()
        // A failed sweep is ignored.
        scope.launch {
            runCatching { ReminderHousekeeping.sweep(this@GarvimexApp, AppGraph.recurrence) }
        }
        AppGraph.rhythm = RoomRhythmStats(database)
        AppGraph.digestSettings = digestSettings
        AppGraph.llmProviders = digestSettings.providers
        // Two notification texts: one with the remaining total at two decimals while balance is
        // available, one for an empty balance; the threshold is shown without decimals, e.g. 10.0
        // becomes "¥10".
        AppGraph.llmBalance = LlmBalanceChecker(
            getSharedPreferences("llm-balance", MODE_PRIVATE), digestSettings.providers,
            alert = { balance, threshold ->
                LocalNotifier(this, "llm-balance").send(
                    if (balance.available) "整理模型余额不足 ¥%.2f".format(balance.total) else "整理模型余额已用完",
                    "低于提醒线 ¥%.0f，余额用完后整理会失败，请及时充值。".format(threshold),
                    null,
                )
            },
        )
        AppGraph.digestTiming = digestSettings.timing
        // The scheduler and AppGraph share one timing object, and its onChanged calls
        // scheduler.timingChanged.
        scheduler.digestTiming = digestSettings.timing
        digestSettings.timing.onChanged = scheduler::timingChanged

        // Manual todos wait on the reply, so their client has a bounded call timeout.
        val extractionClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
        val todoClient = LlmClient(extractionClient)
        AppGraph.manualTodos = RoomManualTodos(
            database.memory(), scope,
            { digestSettings.skillCredentials(null) },
            digestSettings.failover.request(
                "手动待办", database.memory(), UsagePurpose.Digest, todoClient::chatJson,
            ),
            { database.memory().addUsage(LocalDate.now().toString(), it.promptTokens, it.completionTokens, UsagePurpose.Digest) },
            hasBackup = digestSettings.failover::isAvailable,
        )
        // Built with its own ASR provider over the same settings and hotwords, writing temporary
        // audio into cacheDir.
        AppGraph.todoVoice = AndroidTodoVoiceInput(
            controller, scope, cacheDir,
            ConfiguredAsrProvider(this, asrSettings, asrProvider::merged),
            asrSettings::config,
        )

        scheduler.digestMinutes = { digestSettings.intervalMinutes.value }
        // A new interval only re-plans the digest; the timing path above handles timing changes.
        digestSettings.onIntervalChanged = { scheduler.scheduleDigest() }
        val reviewScheduler = ReviewScheduler(this)
        // pushChannels and reviews need each other, so the lambda reads this lateinit local and
        // must not run before it is assigned below.
        lateinit var reviews: RoomReviewRepository
        val pushChannels = AndroidPushChannels(this) { reviews.recent().first().firstOrNull() }
        AppGraph.push = pushChannels
        reviews = RoomReviewRepository(
            database.review(), database.memory(), getSharedPreferences("review", MODE_PRIVATE),
            scope, { digestSettings.skillCredentials(null) },
            chat = digestSettings.failover.request("回顾", database.memory(), UsagePurpose.Review, redoClient::chatJson),
            template = { AppGraph.prompts.text("review") },
            appName = getAppName(this),
            notifier = ChannelNotifier(LocalNotifier(this), pushChannels),
            reschedule = { reviewScheduler.schedule(it, true) },
            dailyMemory = dispatchDailyMemoryRef(pushChannels),
            beforeReview = { ReviewPreparation.run(this) },
            work = WorkManager.getInstance(this),
            hasBackup = digestSettings.failover::isAvailable,
        )
        // Example: if skills use presets {a, b} and only a still exists, b is reset now; later
        // deletions reset through beforeDelete.
        val skillFiles = SkillFiles(this).also { skillFiles ->
            // Skills drop the provider choice of a preset that is deleted or no longer present.
            digestSettings.providers.beforeDelete = { id -> skillFiles.resetProviders(setOf(id)) }
            val used = skillFiles.skills.value.mapNotNull { it.presetId }.toSet()
            skillFiles.resetProviders(used - digestSettings.presets.map { it.id }.toSet())
        }
        val skills = LocalSkillRepository(
            skillFiles, database.skills(), database.memory(), scope,
            digestSettings::skillCredentials,
            digestSettings.failover.request(
                "技能", database.memory(), UsagePurpose.Skill, redoClient::chatJson,
            ),
            asrProvider::merged,
            notifier = ChannelNotifier(LocalNotifier(this), pushChannels),
            afterChange = skillScheduler::schedule,
            generation = SkillGeneration(
                WorkManager.getInstance(this), database.skills(), scope,
            ),
            prepareEvidence = { ReviewPreparation.run(this) },
            isAvailable = digestSettings.failover::isAvailable,
            onChatFailover = digestSettings.failover.request(
                "技能生成", database.memory(), UsagePurpose.Draft, redoClient::chatJson,
            ),
        )
        AppGraph.skills = skills
        // Startup work for skills runs in the background, after its repository is published.
        scope.launch { skills.onStartup() }
        AppGraph.review = reviews
        AppGraph.diary = LocalDiaryRepository(
            this, AppGraph.memory, reviews, database.memory(),
            cards = { skillCardsFor(skills, it) },
        )
        val dailySources = DailyMemorySource(
            this, AppGraph.memory, reviews, database.memory(), database.review(), database.skills(),
        )
        // Assigned after construction because the sources need reviews and skills, which are built
        // after pushChannels.
        pushChannels.memoryDocument = dailySources::load
        // The daily review is planned from the stored daily minute of the current review state.
        reviewScheduler.schedule(reviews.state.value.dailyAtMinutes)

        AppGraph.ask = createAskRepository(this, database, redoClient, digestSettings, scope)
        AppGraph.scan = AndroidScanRepository(
            redoClient, { digestSettings.skillCredentials(null) }, database.memory(),
            { EmbeddingScheduler.enqueue(this@GarvimexApp) },
        )
        AppGraph.transcripts = transcripts
        AppGraph.transcribeSettings = asrSettings
        AppGraph.stats = RoomCaptureStatsRepository(
            this, database.capture(), transcripts::diagnostics,
        )
        AppGraph.setup = AndroidSetupGuide(this)

        // Touch the lazy so the segment files are set up.
        segmentFiles
        // Transcription scheduling starts only after every repository the runner and scheduler use
        // is set.
        scheduler.schedule()
        EmbeddingScheduler.start(this)

        val backup = AndroidBackupRepository(this, database, diary = AppGraph.diary)
        AppGraph.backup = backup
        val updater = createUpdater(this, backup)
        AppGraph.updater = updater
        AppGraph.problemReports = LocalProblemReports(this, records, stats = AppGraph.stats, updater = updater)
        // Uses the auto-check and preview-channel values as they are at startup.
        UpdateWork.schedule(this, updater.autoCheck.value, updater.previewChannel.value)
        // The updater is also consulted through activity lifecycle callbacks, i.e. as the app
        // comes to the foreground.
        registerActivityLifecycleCallbacks(UpdateForegroundChecks(updater, scope))
        attachSubscriptions(pushChannels, this, database, backup, scope)
        attachRecordingArchive(this, database, pushChannels, scope)
        // One coroutine, so recovery finishes before the audio cleanup, which only runs while the
        // runner is idle.
        scope.launch {
            transcribeRunner.recoverOnStartup()
            transcribeRunner.withIdleAudio { voiceprintRepository.cleanupAudio() }
        }
        ImportAudioCleanupWork.schedule(this)
        // The watchdog is scheduled only when capture was left enabled; a missing preference
        // counts as disabled.
        if (store.prefs.getBoolean("enabled", false)) {
            CaptureWatchdog.schedule(this)
        }
    }
}
