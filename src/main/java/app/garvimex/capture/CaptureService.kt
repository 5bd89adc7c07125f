package app.garvimex.capture

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.garvimex.audio.AudioSourceException
import app.garvimex.audio.ExternalAudioSource
import app.garvimex.audio.InputKind
import app.garvimex.audio.InputRoute
import app.garvimex.audio.InputSwitchLoop
import app.garvimex.audio.MicAudioSource
import app.garvimex.audio.SileroVad
import app.garvimex.audio.VadSensitivity
import app.garvimex.data.HeartbeatEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The microphone foreground service: listens while capture is enabled and not paused, and runs
 * each input through VAD and the segmenter into segment files. Every intent goes through one
 * command loop, and all of its work runs on one lane, so its state needs no locks.
 */
class CaptureService : Service() {
    /** One intent for the command loop. */
    class Command(val intent: Intent)

    internal val app: CaptureApp get() = application as CaptureApp
    internal val store: CaptureStore get() = app.store
    internal val controller: AndroidCaptureController get() = app.controller
    internal val holders by lazy { MicHolders(this) }
    internal lateinit var playback: PlaybackMonitor
    internal var state = CaptureState.Stopped
    internal val commands = Channel<Command>(Channel.UNLIMITED)

    private val lane = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(
        SupervisorJob() + lane + CoroutineExceptionHandler { _, e -> Log.e("CaptureService", "capture failed", e) },
    )
    private val micClock = MicOpenClock()
    private val session = UUID.randomUUID().toString()
    private var started = false
    private var listening: Job? = null
    private var pauseTimer: Job? = null
    private var paused: CapturePausePlan? = null
    private var segmenter: Ref.ObjectRef<SpeechSegmenter?>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        playback = PlaybackMonitor(this)
        instance = this
        alive = true
        scope.launch { for (command in commands) handle(command.intent) }
        scope.launch { heartbeat() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must promote itself before anything else.
        try {
            val notice = CaptureNotifications.listening(this, controller.status.value)
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(CaptureNotifications.LISTENING_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(CaptureNotifications.LISTENING_ID, notice)
            }
        } catch (e: RuntimeException) {
            Log.w("CaptureService", "foreground start refused", e)
            controller.update(CaptureState.Stopped)
            CaptureNotifications.interrupted(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent is the system bringing a killed sticky service back.
        commands.trySend(Command(intent ?: Intent(RECHECK).putExtra("route", "system-sticky")))
        return START_STICKY
    }

    override fun onDestroy() {
        alive = false
        if (instance === this) instance = null
        scope.cancel()
        playback.close()
        super.onDestroy()
    }

    private suspend fun handle(intent: Intent) {
        val prefs = store.prefs
        val now = System.currentTimeMillis()
        if (intent.action == STOP) return stopCapture()
        if (!started) {
            started = true
            begin(intent.getStringExtra("route"))
        }
        var resumedBy = "到点自动恢复"
        when (intent.action) {
            START -> prefs.edit().putBoolean("enabled", true).putLong("manualPausedUntil", 0).commit()
            RESUME -> {
                prefs.edit().putBoolean("enabled", true).putLong("manualPausedUntil", 0).commit()
                // Resuming also skips the quiet window that is on now.
                app.quietSchedule.resume()
                resumedBy = "手动恢复"
            }
            PAUSE -> {
                val minutes = intent.getIntExtra("minutes", 60)
                prefs.edit()
                    .putBoolean("enabled", true)
                    .putLong("manualPausedUntil", now + minutes * 60_000L)
                    .commit()
            }
        }
        recheck(resumedBy)
    }

    /**
     * The first command of this instance: a run left unclean with capture enabled was killed, and
     * its gap runs from the last heartbeat until now.
     */
    private suspend fun begin(route: String?) {
        val prefs = store.prefs
        val now = System.currentTimeMillis()
        val heartbeat = prefs.getLong("heartbeat", 0L)
        if (prefs.getBoolean("unclean", false) && prefs.getBoolean("enabled", false) && heartbeat > 0) {
            store.event(WatchdogEventType.Killed, "漏掉约 ${(now - heartbeat) / 60_000} 分钟", heartbeat, now)
            store.event(WatchdogEventType.Recovered, route)
        } else {
            store.event(WatchdogEventType.ServiceStarted, route)
        }
        prefs.edit().putBoolean("unclean", true).putLong("heartbeat", now).commit()
        CaptureNotifications.recovered(this)
        // The app schedules the watchdog at its start only when capture was left on.
        CaptureWatchdog.schedule(this)
    }

    /** Brings listening in line with the stored switch, the pause plan and a playback hold. */
    private suspend fun recheck(resumedBy: String = "到点自动恢复") {
        val prefs = store.prefs
        if (!prefs.getBoolean("enabled", false)) return stopCapture()
        val plan = capturePausePlan(
            System.currentTimeMillis(), prefs.getLong("manualPausedUntil", 0L), app.quietSchedule.refresh(),
        )
        pauseTimer?.cancel()
        if (plan != null) {
            stopListening()
            val edit = prefs.edit().putLong("pausedUntil", plan.until)
            if (plan.ruleName != null) edit.putString("quietName", plan.ruleName) else edit.remove("quietName")
            edit.commit()
            if (paused == null) {
                store.event(WatchdogEventType.Paused, plan.ruleName?.let { "安静时段：$it" } ?: "暂停到 ${clock(plan.until)}")
            }
            paused = plan
            transition(CaptureState.Paused, pausedUntil = plan.until, quietName = plan.ruleName)
            pauseTimer = scope.launch { PauseUntilRecheck(plan.until, this@CaptureService).run() }
            return
        }
        prefs.edit().putLong("pausedUntil", 0).remove("quietName").commit()
        if (paused != null) store.event(WatchdogEventType.Resumed, resumedBy)
        paused = null
        if (held.value) {
            // Playback of a recording has the audio path; listening waits until it is handed back.
            stopListening()
            transition(CaptureState.Paused)
        } else {
            startListening()
        }
    }

    internal fun transition(
        next: CaptureState,
        detail: String? = null,
        pausedUntil: Long? = null,
        quietName: String? = null,
    ) {
        state = next
        controller.update(next, pausedUntil = pausedUntil, busyDetail = detail, quietName = quietName)
        if (CaptureNotifications.permitted(this)) {
            try {
                NotificationManagerCompat.from(this).notify(
                    CaptureNotifications.LISTENING_ID,
                    CaptureNotifications.listening(this, controller.status.value),
                )
            } catch (_: SecurityException) {
            }
        }
    }

    private fun startListening() {
        if (listening?.isActive == true) return
        transition(CaptureState.Listening)
        listening = scope.launch {
            recording.value = true
            try {
                while (true) {
                    try {
                        InputSwitchLoop(app.inputs.snapshots, ListenElapsedRealtime).run(
                            onUnchanged = { route, note -> app.inputs.report(route.device, note) },
                        ) { route, note -> listen(route, note) }
                    } catch (e: AudioSourceException) {
                        if (e.reason == AudioSourceException.Reason.NoPermission) {
                            transition(CaptureState.NoPermission)
                            return@launch
                        }
                        transition(CaptureState.MicBusy, detail = e.message ?: "麦克风暂时打不开")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failure outside the audio source, such as a missing VAD model, is
                        // shown and retried like a busy microphone.
                        Log.e("CaptureService", "listening failed", e)
                        transition(CaptureState.MicBusy, detail = "聆听出错：${e.message ?: e.javaClass.simpleName}")
                    }
                    controller.level(0f)
                    delay(CaptureTuning.MIC_RETRY_MS)
                }
            } finally {
                recording.value = false
            }
        }
    }

    /** Records one input route until it ends, fails or is replaced. */
    private suspend fun listen(route: InputRoute, note: String?) {
        val source = if (route.device.kind == InputKind.Phone) {
            MicAudioSource(this, ListenSourceOpen1(micClock))
        } else {
            val port = route.portId?.let { app.inputs.port(it) } ?: throw AudioSourceException(
                AudioSourceException.Reason.Disconnected, "输入已断开",
            )
            ExternalAudioSource(this, route.device, port, ListenSourceOpen2(micClock))
        }
        val sensitivity = VadSensitivity.forInput(route.device.kind)
        val vad = SileroVad(this, sensitivity)
        val current = Ref.ObjectRef<SpeechSegmenter?>().also { segmenter = it }
        try {
            source.events().collect(
                ListenToFrameCollector(
                    current, Ref.BooleanRef(), Ref.ObjectRef(), this, Ref.BooleanRef(), route, note,
                    source, sensitivity, vad, Ref.FloatRef(), Ref.LongRef(), Ref.LongRef(),
                    Ref.FloatRef(), Ref.LongRef(),
                ),
            )
        } finally {
            current.element?.finish()
            current.element = null
            if (segmenter === current) segmenter = null
            vad.close()
        }
    }

    private suspend fun stopListening() {
        listening?.cancelAndJoin()
        listening = null
        controller.level(0f)
    }

    private suspend fun stopCapture() {
        pauseTimer?.cancel()
        stopListening()
        paused = null
        store.prefs.edit().putBoolean("unclean", false).commit()
        transition(CaptureState.Stopped)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Every minute: the heartbeat row and preference and the app's power counters; the battery
     * every ten minutes. Each change of the charging state starts a new charge epoch.
     */
    private suspend fun heartbeat() {
        var last = System.currentTimeMillis()
        var batteryAt = 0L
        var charging: Boolean? = null
        var chargeEpoch = 0L
        while (true) {
            delay(CaptureTuning.HEARTBEAT_MS)
            val now = System.currentTimeMillis()
            store.prefs.edit().putLong("heartbeat", now).apply()
            store.dao.heartbeat(HeartbeatEntity(at = now, intervalStart = last, running = listening?.isActive == true, session = session))
            val battery = store.battery()
            if (battery.second != charging) chargeEpoch++
            charging = battery.second
            store.dao.appPower(AppPowerModel.sample(this, session, micClock.millis(), battery, chargeEpoch))
            if (now - batteryAt >= CaptureTuning.BATTERY_MS) {
                store.sampleBattery()
                batteryAt = now
            }
            last = now
        }
    }

    companion object {
        const val START = "app.garvimex.capture.START"
        const val RESUME = "app.garvimex.capture.RESUME"
        const val PAUSE = "app.garvimex.capture.PAUSE"
        const val STOP = "app.garvimex.capture.STOP"
        const val RECHECK = "app.garvimex.capture.RECHECK"

        /** True from the service's creation until its destruction. */
        @Volatile
        var alive = false
            private set

        @Volatile
        private var instance: CaptureService? = null
        private val held = MutableStateFlow(false)
        /** True while a listening run may hold the microphone. */
        private val recording = MutableStateFlow(false)

        private fun recheck(route: String) {
            instance?.commands?.trySend(Command(Intent(RECHECK).putExtra("route", route)))
        }

        /** The quiet rules changed or were skipped: the running service rechecks its pause. */
        fun onQuietScheduleIdle() = recheck("quiet-schedule")

        /** Privacy work is done; the running service rechecks its state. */
        fun onPrivacyIdle() = recheck("privacy")

        /** Playback of a recording takes ([hold] true) or hands back the audio path. */
        fun playbackHold(hold: Boolean) {
            held.value = hold
            recheck("playback")
        }

        fun onCaptureHold(active: Boolean) = playbackHold(active)

        /** Suspends until no listening run holds the microphone. */
        suspend fun awaitPlaybackRelease() {
            recording.first { !it }
        }

        /** Drops the segment being recorded now, unsaved. */
        suspend fun discardCurrent() {
            val service = instance ?: return
            withContext(service.lane) { service.segmenter?.element?.discard() }
        }

        private fun clock(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}
