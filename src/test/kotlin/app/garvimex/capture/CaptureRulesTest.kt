package app.garvimex.capture

import android.Manifest
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import androidx.test.core.app.ApplicationProvider
import app.garvimex.audio.AudioSourceException
import app.garvimex.audio.InputChoice
import app.garvimex.audio.InputDevice
import app.garvimex.audio.InputDevices
import app.garvimex.audio.InputKind
import app.garvimex.audio.InputRoute
import app.garvimex.audio.InputSnapshot
import app.garvimex.audio.InputSwitchLoop
import app.garvimex.data.AppPowerEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun thePausePlanTakesTheLaterEndAndNamesTheQuietRuleOnlyWhenItWins() {
        val rule = QuietRule("sleep", "睡眠", 0, 60)
        assertEquals(CapturePausePlan(200, "睡眠"), capturePausePlan(50, 100, QuietWindow(rule, 200)))
        assertEquals(CapturePausePlan(300, null), capturePausePlan(50, 300, QuietWindow(rule, 200)))
        assertNull(capturePausePlan(400, 300, QuietWindow(rule, 200)))
    }

    @Test
    fun aChosenInputRecordsOnItsRouteAndFallsBackToThePhoneWhenItFails() = runBlocking {
        val usb = InputRoute(InputDevice("Usb:Mic", "Mic", InputKind.Usb, true), portId = 7)
        val snapshots = MutableStateFlow(InputSnapshot(InputChoice.Device("Usb:Mic", "Mic"), listOf(usb)))
        val recorded = mutableListOf<Pair<InputRoute, String?>>()
        val phone = CompletableDeferred<Unit>()
        val loop = launch {
            InputSwitchLoop(snapshots, { 0L }).run { route, note ->
                recorded += route to note
                if (route.device.kind != InputKind.Phone) {
                    throw AudioSourceException(AudioSourceException.Reason.Disconnected)
                }
                phone.complete(Unit)
                CompletableDeferred<Unit>().await()
            }
        }
        withTimeout(5_000) { phone.await() }
        loop.cancel()
        assertEquals(listOf(usb.device, InputDevices.PHONE), recorded.map { it.first.device })
        assertEquals("已选择 Mic", recorded[0].second)
        assertEquals("Mic 断开或路由失效，已换回手机麦克风", recorded[1].second)
    }

    @Test
    fun playbackSkipsASegmentFromHalfItsLengthAndOnlyOnTheSpeaker() {
        assertTrue(PlaybackPolicy.skip(5_000, 2_500, enabled = true))
        assertFalse(PlaybackPolicy.skip(5_000, 2_499, enabled = true))
        assertFalse(PlaybackPolicy.skip(5_000, 5_000, enabled = false))
        val media = AudioAttributes.USAGE_MEDIA
        assertTrue(PlaybackPolicy.speaker(media, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, emptyList()))
        assertFalse(PlaybackPolicy.speaker(media, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, emptyList()))
        assertFalse(PlaybackPolicy.speaker(media, null, listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES)))
        assertFalse(PlaybackPolicy.speaker(AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, emptyList()))
    }

    @Test
    fun theSegmenterCountsPlaybackHeardDuringASegment() {
        val played = mutableListOf<Long>()
        val segmenter = SpeechSegmenter(object : SpeechSegmenter.Sink {
            override fun begin(startSample: Long) {}
            override fun write(samples: ShortArray) {}
            override fun end(endSample: Long, keep: Boolean) {}
            override fun playback(samples: Long) { played += samples }
        })
        segmenter.accept(ShortArray(8_000), speech = true, playback = true)
        segmenter.accept(ShortArray(8_000), speech = true, playback = false)
        assertEquals(8_000L, played.last())
    }

    @Test
    fun appPowerNeedsHalfAnHourOfDischargeInOneSession() {
        fun sample(minute: Long, cpuSeconds: Long, session: String = "a", charging: Boolean? = false) =
            AppPowerEntity(0, minute * 60_000, minute * 60_000, session, cpuSeconds * 1000, 0, 0, 0, charging, 0, 1000.0)
        // 60 CPU seconds over an hour: 1.2 mAh of 1000 mAh is 0.12 % an hour.
        assertEquals(0.12f, AppPowerModel.perHour(listOf(sample(0, 0), sample(60, 60)), 0, 120 * 60_000)!!, 0.0001f)
        assertNull(AppPowerModel.perHour(listOf(sample(0, 0), sample(20, 60)), 0, 120 * 60_000))
        assertNull(AppPowerModel.perHour(listOf(sample(0, 0), sample(60, 60, session = "b")), 0, 120 * 60_000))
        assertNull(AppPowerModel.perHour(listOf(sample(0, 0, charging = true), sample(60, 60)), 0, 120 * 60_000))
    }

    @Test
    fun setupItemsReadTheSystemAndKeepVendorStepsUnknownUntilMarked() {
        val guide = AndroidSetupGuide(context)
        assertEquals(false, guide.items().single { it.key == "mic" }.done)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, guide.items().single { it.key == "mic" }.done)
        assertNull(guide.items().single { it.key == "autostart" }.done)
        guide.markDone("autostart")
        assertEquals(true, AndroidSetupGuide(context).items().single { it.key == "autostart" }.done)
        assertEquals(listOf("mic", "notify", "battery", "autostart", "powerkeeper", "lock"), guide.items().map { it.key })
    }

    @Test
    fun aMicLineIsTheVoiceInputOnlyWhenCloseInTimeSpeakerAndWords() {
        val at = 1_000_000L
        assertTrue(VoiceInputDedup.heardByMic(at, "明天上午九点开会。", at - 5_000, "明天上午九点开会", null))
        assertTrue(VoiceInputDedup.heardByMic(at, "明天上午九点开会，记得带电脑", at - 5_000, "明天上午九点开会记得带点脑", "我"))
        assertFalse(VoiceInputDedup.heardByMic(at, "明天上午九点开会", at - 200_000, "明天上午九点开会", null))
        assertFalse(VoiceInputDedup.heardByMic(at, "明天上午九点开会", at + 20_000, "明天上午九点开会", null))
        assertFalse(VoiceInputDedup.heardByMic(at, "明天上午九点开会", at - 5_000, "明天上午九点开会", "老王"))
        assertFalse(VoiceInputDedup.heardByMic(at, "明天上午九点开会", at - 5_000, "晚上吃什么", null))
    }

    @Test
    fun onlyTextThatArrivesInAChunkAndIsThenSentCountsAsVoiceInput() {
        val typed = VoiceInputDraft()
        listOf("明", "明天", "明天见").forEach { assertNull(typed.change(it)) }
        assertNull(typed.change(""))
        val spoken = VoiceInputDraft()
        assertNull(spoken.change("明天上午九点开会"))
        assertNull(spoken.change("明天上午九点开会。"))
        assertEquals("明天上午九点开会。", spoken.change(""))
        assertNull(spoken.change(""))
    }
}
