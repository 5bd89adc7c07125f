package app.garvimex.capture

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.transcribe.AndroidAsrSpeedSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.garvimex.audio.AudioEvent
import app.garvimex.audio.InputDevices
import app.garvimex.audio.InputRoute
import app.garvimex.audio.MicAudioSource
import app.garvimex.audio.MicYield
import app.garvimex.audio.SileroVad
import app.garvimex.audio.VadSensitivity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalTime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCaptureApp::class)
class CaptureServiceTest {
    private val app: TestCaptureApp = ApplicationProvider.getApplicationContext()
    private val capture get() = app.controller
    private var service: ServiceController<CaptureService>? = null
    private var starts = 0

    @Before
    fun grant() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun destroy() {
        service?.destroy()
    }

    /** Hands the intent that the controller sent on to the service, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService ?: error("nothing was started")
        val running = service ?: Robolectric.buildService(CaptureService::class.java, intent).create().also { service = it }
        running.withIntent(intent).startCommand(0, ++starts)
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun event(type: String) = app.dao.events.value.firstOrNull { it.type == type }

    private fun running() = capture.status.value.state in
        setOf(CaptureState.Listening, CaptureState.Recording, CaptureState.MicBusy)

    @Test
    fun startPauseResumeAndStopRunThroughTheService() {
        capture.start()
        deliver()
        await("listening") { running() }
        await("the start event") { event("ServiceStarted") != null }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("capture-watchdog").get().size)
        assertTrue(app.store.prefs.getBoolean("enabled", false))

        val before = System.currentTimeMillis()
        capture.pause(30)
        deliver()
        await("the pause") { capture.status.value.state == CaptureState.Paused }
        val until = capture.status.value.pausedUntil!!
        assertTrue(until >= before + 30 * 60_000L && until <= System.currentTimeMillis() + 30 * 60_000L)
        assertEquals(until, app.store.prefs.getLong("pausedUntil", 0))
        await("the pause event") { event("Paused") != null }

        capture.resume()
        deliver()
        await("resumed") { running() }
        await("the resume event") { event("Resumed")?.detail == "手动恢复" }
        assertEquals(0L, app.store.prefs.getLong("pausedUntil", -1))

        capture.stop()
        deliver()
        await("stopped") { shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals(CaptureState.Stopped, capture.status.value.state)
        assertFalse(app.store.prefs.getBoolean("enabled", true))
        assertFalse(app.store.prefs.getBoolean("unclean", true))
    }

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        capture.start()
        assertEquals(CaptureState.NoPermission, capture.status.value.state)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aQuietWindowPausesCaptureAndResumeSkipsIt() {
        capture.start()
        deliver()
        await("listening") { running() }
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        app.quietSchedule.save(QuietRule("nap", "午休", (now + 1440 - 30) % 1440, (now + 30) % 1440))
        await("the quiet pause") { capture.status.value.quietName == "午休" }
        assertEquals(CaptureState.Paused, capture.status.value.state)
        await("the pause event") { event("Paused")?.detail == "安静时段：午休" }

        // The alarm armed for the window's end reaches the running service through CaptureResumeReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(app.quietSchedule.active.value!!.endsAt, alarm.triggerAtTime)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CaptureService.RECHECK, shadowOf(app).peekNextStartedService().action)
        deliver()
        assertEquals(CaptureState.Paused, capture.status.value.state)

        capture.resume()
        deliver()
        await("resumed") { running() }
        assertNull(app.quietSchedule.active.value)
    }

    @Test
    fun aRestartAfterAKillLogsTheGapAndTheRecovery() {
        val beat = System.currentTimeMillis() - 10 * 60_000L
        app.store.prefs.edit().putBoolean("enabled", true).putBoolean("unclean", true).putLong("heartbeat", beat).commit()
        service = Robolectric.buildService(CaptureService::class.java).create()
        // The system restarts a killed sticky service with no intent.
        service!!.get().onStartCommand(null, 0, 1)
        await("the recovery") { event("Recovered") != null }
        val killed = event("Killed")!!
        assertEquals(beat, killed.gapStart)
        assertTrue(killed.gapEnd!! >= beat + 10 * 60_000L)
        assertEquals("system-sticky", event("Recovered")!!.detail)
    }

    @Test
    fun theWatchdogFlagsAStaleHeartbeatOnly() = runBlocking {
        val manager = app.getSystemService(NotificationManager::class.java)
        val prefs = app.getSharedPreferences("capture", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("enabled", true).putLong("heartbeat", System.currentTimeMillis()).commit()
        val worker = TestListenableWorkerBuilder<CaptureWatchdog>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        prefs.edit().putLong("heartbeat", System.currentTimeMillis() - 4 * 60_000L).commit()
        worker.doWork()
        assertEquals("聆听已中断", shadowOf(manager).allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun speechFramesThroughTheVadBecomeOneKeptSegment() = runBlocking {
        service = Robolectric.buildService(CaptureService::class.java).create()
        val bytes = javaClass.getResourceAsStream("/capture/speech.raw")!!.readBytes()
        val speech = ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        val busy = Ref.BooleanRef()
        val collector = ListenToFrameCollector(
            Ref.ObjectRef(), busy, Ref.ObjectRef(), service!!.get(), Ref.BooleanRef(),
            InputRoute(InputDevices.PHONE), null, MicAudioSource(app), VadSensitivity.DEFAULT,
            SileroVad(app), Ref.FloatRef(), Ref.LongRef(), Ref.LongRef(), Ref.FloatRef(), Ref.LongRef(),
        )
        val audio = ShortArray(16_000) + speech + ShortArray(3 * 16_000)
        for (at in audio.indices step 480) collector.emit(AudioEvent.Frame(audio.copyOfRange(at, minOf(at + 480, audio.size))))
        assertEquals(1, app.sinks.kept.size)
        assertEquals("mic", app.sinks.kept.single().first)
        assertTrue(app.sinks.kept.single().second > 16_000)
        assertEquals(CaptureState.Listening, capture.status.value.state)

        // The microphone taken by a call and handed back: both ends are logged.
        collector.emit(AudioEvent.Busy(MicYield.IN_CALL))
        assertEquals(CaptureState.MicBusy, capture.status.value.state)
        assertEquals(MicYield.IN_CALL, capture.status.value.busyDetail)
        collector.emit(AudioEvent.Available)
        assertFalse(busy.element)
        assertEquals(listOf("MicBusy", "MicReleased"), app.dao.events.value.map { it.type }.filter { it.startsWith("Mic") })
    }

    @Test
    fun theTileStartsAndThenPausesCapture() {
        AppGraph.capture = capture
        AppGraph.stats = RoomCaptureStatsRepository(app, app.dao)
        AppGraph.setup = AndroidSetupGuide(app)
        val tile = Robolectric.buildService(CaptureTileService::class.java).create().get()
        tile.onClick()
        deliver()
        await("listening") { running() }
        tile.onClick()
        deliver()
        await("the pause") { capture.status.value.state == CaptureState.Paused }
        assertTrue(capture.status.value.pausedUntil!! > System.currentTimeMillis() + 29 * 60_000L)
    }

    @Test
    fun theClassModeReceiverTogglesClassModeOnlyWithSpeakerSeparation() {
        val speed = AndroidAsrSpeedSettings(
            app.getSharedPreferences("asr-speed", Context.MODE_PRIVATE), CoroutineScope(Dispatchers.Unconfined),
        )
        AppGraph.asrSpeed = speed
        speed.setSeparateSpeakers(false)
        ClassModeReceiver().onReceive(app, Intent())
        assertFalse(speed.classMode.value.enabled)
        speed.setSeparateSpeakers(true)
        ClassModeReceiver().onReceive(app, Intent())
        assertTrue(speed.classMode.value.enabled)
        assertTrue(ClassModeToggle.subtitle().startsWith("到 "))
        ClassModeReceiver().onReceive(app, Intent())
        assertFalse(speed.classMode.value.enabled)

        // The quick-settings tile toggles the same switch and shows it.
        val tile = Robolectric.buildService(ClassModeTileService::class.java).create().get()
        tile.onClick()
        assertTrue(speed.classMode.value.enabled)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
