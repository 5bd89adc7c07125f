package app.garvimex.capture

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Parcel
import android.service.quicksettings.Tile
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.MainActivity
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.garvimex.audio.AudioEvent
import app.garvimex.audio.InputDevices
import app.garvimex.audio.InputRoute
import app.garvimex.audio.MicAudioSource
import app.garvimex.audio.MicYield
import app.garvimex.audio.SileroVad
import app.garvimex.audio.VadSensitivity
import app.garvimex.yuban.idleUntil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** Robolectric only records the services an app starts; this hands each one on as the system would. */
class CaptureServiceHost(private val app: GarvimexApp) {
    var service: ServiceController<CaptureService>? = null
    /** Runs on the service once it is created, before its first command. */
    var created: (CaptureService) -> Unit = {}
    private var starts = 0

    /** The next intent started for the capture service; other services' starts are passed over. */
    fun next(): Intent? = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == CaptureService::class.java.name }

    fun deliver(intent: Intent = next() ?: error("nothing was started")) {
        val running = service ?: Robolectric.buildService(CaptureService::class.java, intent).create().also { service = it; created(it.get()) }
        running.withIntent(intent).startCommand(0, ++starts)
    }

    fun running() = app.controller.status.value.state in
        setOf(CaptureState.Listening, CaptureState.Recording, CaptureState.MicBusy)

    fun event(type: String) = runBlocking { app.database.capture().events(0, Long.MAX_VALUE).first() }.firstOrNull { it.type == type }
}

/**
 * The test host's microphone. Robolectric's AudioRecord reports no routed device, so RoutedRecording
 * would stop with "实际输入不是指定麦克风"; here it is routed to the built-in microphone that the audio
 * service lists, and reads [audio], then silence, at the pace of 16 kHz.
 */
@Implements(AudioRecord::class)
class ShadowRoutedMic {
    @Implementation fun native_setInputDevice(deviceId: Int) = true

    @Implementation fun getRoutedDevice(): AudioDeviceInfo = microphone

    /** Robolectric's audio service answers no list of recordings; none is silenced. */
    @Implementation fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null

    /** The audio service sets up no recording from [refused]'s source; the AudioRecord stays uninitialized. */
    @Implementation fun native_setup(
        record: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
        bufferBytes: Int, session: IntArray?, attribution: Parcel?, nativeRecord: Long, sharedHistoryMs: Int, halFlags: Int,
    ): Int = if ((attributes as AudioAttributes).capturePreset == refused) -1 else 0

    @Implementation fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(size / 16L)
        for (i in 0 until size) data[offset + i] = audio.getOrElse(read++) { 0 }
        return size
    }

    companion object {
        @Volatile var audio = ShortArray(0)
        @Volatile var refused: Int? = null
        @Volatile var read = 0

        /** The phone's microphone as the audio service lists it: an input port for 16 kHz mono. */
        val microphone: AudioDeviceInfo by lazy {
            AudioDeviceInfoBuilder.newBuilder().build().also {
                val port = ReflectionHelpers.getField<Any>(it, "mPort")
                // The builder knows output types only: AudioSystem.DEVICE_IN_BUILTIN_MIC, AudioPort.ROLE_SOURCE.
                ReflectionHelpers.setField(port, "mType", 0x80000004.toInt())
                ReflectionHelpers.setField(port, "mRole", 1)
                ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(16_000))
                ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(android.media.AudioFormat.CHANNEL_IN_MONO))
                ReflectionHelpers.setField(port, "mChannelIndexMasks", intArrayOf())
            }
        }

        @JvmStatic @Implementation fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int) = sampleRate * channels / 5
    }
}

/**
 * Listening as a new user starts it: 今天 → 没在聆听 → 开始聆听 with the microphone and notifications
 * allowed, speech in the microphone, then pause, resume and stop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, shadows = [ShadowRoutedMic::class])
class ListenFromTodayTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app: GarvimexApp = ApplicationProvider.getApplicationContext()
    private val host = CaptureServiceHost(app)

    @After
    fun destroy() {
        host.service?.destroy()
        ShadowRoutedMic.refused = null
    }

    /** A source the microphone can't open (the builder's UnsupportedOperationException) is passed over for the next. */
    @Test
    fun aSourceTheMicrophoneRefusesIsPassedOverForTheNext() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        host.created = { shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(listOf(ShadowRoutedMic.microphone)) }
        ShadowRoutedMic.refused = MediaRecorder.AudioSource.MIC
        ShadowRoutedMic.read = 0
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        AppGraph.capture.start()
        host.deliver()
        idleUntil(10_000) { ShadowRoutedMic.read > 0 || app.controller.status.value.state == CaptureState.MicBusy }
        assertEquals(CaptureState.Listening, app.controller.status.value.state)
    }

    @Test
    fun speechBecomesAPendingSegmentAndTheSheetFollowsPauseResumeAndStop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The service's own audio manager lists the microphone.
        host.created = { shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(listOf(ShadowRoutedMic.microphone)) }
        // The shadowed codec passes the PCM through; the muxer writes what it gets.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val bytes = javaClass.getResourceAsStream("/capture/speech.raw")!!.readBytes()
        val speech = ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        ShadowRoutedMic.audio = ShortArray(16_000) + speech
        // Robolectric's clock starts at boot; the route is first checked two seconds on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))

        compose.onNode(hasText("今天") and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()
        compose.onNodeWithText("没在聆听").performClick()
        compose.onAllNodesWithText("开始聆听").onLast().performClick()
        host.deliver()
        idleUntil(10_000) { app.controller.status.value.state == CaptureState.Listening }
        compose.onNodeWithText("正在聆听").assertExists()
        assertTrue(app.store.prefs.getBoolean("enabled", false))
        // The first start logs itself and schedules the watchdog.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("capture-watchdog").get().size)
        idleUntil(10_000) { host.event("ServiceStarted") != null }

        // The speech, closed by two seconds of silence: its file and a row waiting for transcription.
        var rows = emptyList<app.garvimex.data.SegmentEntity>()
        idleUntil(30_000) { rows = runBlocking { app.database.capture().segments(0, Long.MAX_VALUE).first() }; rows.isNotEmpty() }
        val row = rows.single()
        assertEquals("mic" to "Pending", row.sourceId to row.status)
        assertTrue(row.endAt - row.startAt > 1_000 && File(row.path).length() > 0)

        compose.onNodeWithText("正在聆听").performClick()
        compose.onNodeWithText("暂停").performClick()
        host.deliver()
        idleUntil(10_000) { app.controller.status.value.state == CaptureState.Paused }
        assertTrue(app.store.prefs.getLong("pausedUntil", 0) > System.currentTimeMillis() + 29 * 60_000L)
        compose.onAllNodesWithText("已暂停").onFirst().performClick()
        compose.onNodeWithText("现在恢复").performClick()
        host.deliver()
        idleUntil(10_000) { host.running() && host.event("Resumed")?.detail == "手动恢复" }
        compose.onNodeWithText("正在聆听").assertExists()

        AppGraph.capture.stop()
        host.deliver()
        idleUntil(10_000) { shadowOf(host.service!!.get()).isStoppedBySelf }
        compose.onNodeWithText("没在聆听").assertExists()
        assertFalse(app.store.prefs.getBoolean("unclean", true))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class CaptureServiceTest {
    private val app: GarvimexApp = ApplicationProvider.getApplicationContext()
    private val capture get() = app.controller
    private val host = CaptureServiceHost(app)
    private val zone = TimeZone.getDefault()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun destroy() {
        host.service?.destroy()
        TimeZone.setDefault(zone)
    }

    private fun deliver() = host.deliver()
    private fun await(what: String, done: () -> Boolean) = idleUntil(10_000, done)
    private fun event(type: String) = host.event(type)
    private fun running() = host.running()

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        capture.start()
        assertEquals(CaptureState.NoPermission, capture.status.value.state)
        assertNull(host.next())
    }

    @Test
    fun aQuietWindowPausesCaptureAndItsEndAlarmResumesIt() {
        capture.start()
        deliver()
        await("listening") { running() }
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        app.quietSchedule.save(QuietRule("nap", "午休", (now + 1440 - 30) % 1440, (now + 30) % 1440))
        await("the quiet pause") { capture.status.value.quietName == "午休" }
        assertEquals(CaptureState.Paused, capture.status.value.state)
        await("the pause event") { event("Paused")?.detail == "安静时段：午休" }

        // The alarm armed for the window's end goes off once the window is over (here the zone moves
        // the local clock two hours away) and reaches the running service through CaptureResumeReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(app.quietSchedule.active.value!!.endsAt, alarm.triggerAtTime)
        val offset = ZoneId.systemDefault().rules.getOffset(java.time.Instant.now()).totalSeconds
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset + if (offset > 0) -7200 else 7200)))
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val recheck = host.next()!!
        assertEquals(CaptureService.RECHECK, recheck.action)
        host.deliver(recheck)
        await("resumed") { running() && event("Resumed")?.detail == "到点自动恢复" }
        assertNull(app.quietSchedule.active.value)
    }

    @Test
    fun aRestartAfterAKillLogsTheGapAndTheRecovery() {
        val beat = System.currentTimeMillis() - 10 * 60_000L
        app.store.prefs.edit().putBoolean("enabled", true).putBoolean("unclean", true).putLong("heartbeat", beat).commit()
        val service = Robolectric.buildService(CaptureService::class.java).create().also { host.service = it }
        // The system restarts a killed sticky service with no intent.
        service.get().onStartCommand(null, 0, 1)
        await("the recovery") { event("Recovered") != null }
        val killed = event("Killed")!!
        assertEquals(beat, killed.gapStart)
        assertTrue(killed.gapEnd!! >= beat + 10 * 60_000L)
        assertEquals("system-sticky", event("Recovered")!!.detail)
    }

    @Test
    fun aRestartAfterAKillKeepsAManualPause() {
        val until = System.currentTimeMillis() + 30 * 60_000L
        app.store.prefs.edit().putBoolean("enabled", true).putLong("manualPausedUntil", until).commit()
        val service = Robolectric.buildService(CaptureService::class.java).create().also { host.service = it }
        service.get().onStartCommand(null, 0, 1)
        await("the restart") { capture.status.value.state != CaptureState.Stopped }
        assertEquals(CaptureState.Paused, capture.status.value.state)
        assertEquals(until, app.store.prefs.getLong("manualPausedUntil", 0))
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
    fun aCallTakingTheMicrophoneIsShownAndBothEndsAreLogged() = runBlocking {
        val service = Robolectric.buildService(CaptureService::class.java).create().also { host.service = it }
        val busy = Ref.BooleanRef()
        val collector = ListenToFrameCollector(
            Ref.ObjectRef(), busy, Ref.ObjectRef(), service.get(), Ref.BooleanRef(),
            InputRoute(InputDevices.PHONE), null, MicAudioSource(app), VadSensitivity.DEFAULT,
            SileroVad(app), Ref.FloatRef(), Ref.LongRef(), Ref.LongRef(), Ref.FloatRef(), Ref.LongRef(),
        )
        // The microphone taken by a call and handed back: both ends are logged.
        collector.emit(AudioEvent.Busy(MicYield.IN_CALL))
        assertEquals(CaptureState.MicBusy, capture.status.value.state)
        assertEquals(MicYield.IN_CALL, capture.status.value.busyDetail)
        collector.emit(AudioEvent.Available)
        assertFalse(busy.element)
        idleUntil(10_000) { event("MicReleased") != null }
        assertEquals(listOf("MicBusy", "MicReleased"), app.database.capture().events(0, Long.MAX_VALUE).first().map { it.type }.filter { it.startsWith("Mic") })
    }

    @Test
    fun theTileStartsAndThenPausesCapture() {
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
        val speed = AppGraph.asrSpeed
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
