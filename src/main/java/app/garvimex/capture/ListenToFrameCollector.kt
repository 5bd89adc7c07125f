/*
 * Turns one audio source's event stream into capture state, watchdog records and speech segments.
 * Busy ends any open segment and records the busy spell once. Available and any frame end that
 * spell. Each frame reports the active input once, creates a segmenter if none exists, and runs
 * the samples through VAD into it. Every Ref field is shared with the caller, so segmenter, busy
 * flag and meter windows persist across emit calls and the caller sees their values.
 */
package app.garvimex.capture

import android.os.SystemClock
import android.util.Log

import app.garvimex.audio.AudioEvent
import app.garvimex.audio.AudioSource
import app.garvimex.audio.InputRoute
import app.garvimex.audio.SileroVad
import app.garvimex.audio.VadSensitivity

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collects the events of one capture source and feeds frames through VAD into the segmenter. */
internal class ListenToFrameCollector(
    private val segmenter: Ref.ObjectRef<SpeechSegmenter?>,
    private val busy: Ref.BooleanRef,
    private val busyDetail: Ref.ObjectRef<String?>,
    private val service: CaptureService,
    private val reported: Ref.BooleanRef,
    private val route: InputRoute,
    private val note: String?,
    private val source: AudioSource,
    private val sensitivity: VadSensitivity,
    private val vad: SileroVad,
    private val diagnosticPeak: Ref.FloatRef,
    private val diagnosticSpeechSamples: Ref.LongRef,
    private val diagnosticLoggedAt: Ref.LongRef,
    private val levelPeak: Ref.FloatRef,
    private val levelLoggedAt: Ref.LongRef,
) : FlowCollector<AudioEvent> {
    override suspend fun emit(value: AudioEvent) {
        when (value) {
            is AudioEvent.Busy -> {
                // Finishing and nulling the segmenter closes the segment in progress, so the first
                // frame after release starts a new one.
                segmenter.element?.finish()
                segmenter.element = null
                // Guards on the busy flag so the holder lookup and the MicBusy event happen once
                // per spell; repeated Busy events still zero the level and re-enter MicBusy with
                // the stored detail.
                if (!busy.element) {
                    // Name the apps holding the mic when the source only reports that another app uses it.
                    busyDetail.element = if (value.reason == "\u522b\u7684\u5e94\u7528\u5728\u7528\u9ea6\u514b\u98ce") {
                        // Falls back to the source's reason when describe() returns null.
                        service.holders.describe() ?: value.reason
                    } else {
                        value.reason
                    }
                    val detail = if (busyDetail.element == value.reason) {
                        value.reason
                    } else {
                        "${value.reason}\uff1b${busyDetail.element}"
                    }
                    service.store.event(WatchdogEventType.MicBusy, detail)
                    busy.element = true
                }
                service.controller.level(0f)
                service.transition(CaptureState.MicBusy, detail = busyDetail.element)
            }
            // Logs MicReleased only if a busy spell was open.
            AudioEvent.Available -> {
                if (busy.element) {
                    service.store.event(WatchdogEventType.MicReleased)
                    busy.element = false
                }
                service.transition(CaptureState.Listening)
            }
            is AudioEvent.Frame -> {
                // The first frame confirms which input is actually in use.
                if (!reported.element) {
                    // Read before report() so the comparison is against the input that was active
                    // before this route.
                    val using = service.app.inputs.status.value.using
                    service.app.inputs.report(route.device, note)
                    // Records a switch when the device key differs, and also whenever a note is
                    // supplied, even for the same device.
                    if (using.key != route.device.key || note != null) {
                        service.store.inputSwitched(
                            "${using.name} \u2192 ${route.device.name}\uff1b${note ?: "\u5f55\u97f3\u8f93\u5165\u5207\u6362"}"
                        )
                    }
                    reported.element = true
                }
                // The sample count also back-dates a new segment's start: at 16 kHz, 512 samples
                // give 512*1000/16000 = 32 ms earlier.
                val samples = value.samples
                // A frame also ends a busy spell, covering sources that resume without sending
                // Available.
                if (busy.element) {
                    service.store.event(WatchdogEventType.MicReleased)
                    busy.element = false
                }
                // A new segment starts at the wall-clock time of this frame's first sample (16 kHz).
                val engine = segmenter.element ?: SpeechSegmenter(
                    service.app.segmentFiles.sink(
                        System.currentTimeMillis() - samples.size * 1000L / AudioSource.SAMPLE_RATE,
                        source.id,
                        sensitivity.minSpeechSamples,
                    ),
                    sensitivity.minSpeechSamples,
                ).also { segmenter.element = it }
                // Each VAD callback feeds the segmenter the chunk, the speech flag and whether the
                // speaker is playing.
                vad.accept(samples) { pcm, speechActive, vadPeak ->
                    engine.accept(pcm, speechActive, service.playback.speakerPlaying)
                    val nextState = if (engine.active) CaptureState.Recording else CaptureState.Listening
                    // The controller is updated only when the state actually changes.
                    if (service.state != nextState) {
                        service.state = nextState
                        service.controller.update(nextState)
                    }

                    // Monotonic time, so wall-clock changes don't disturb the log and meter
                    // windows.
                    val now = SystemClock.elapsedRealtime()
                    // Over roughly 10 s windows, logs the highest VAD peak and speech time; e.g.
                    // 160000 speech samples at 16 kHz log speechMs=10000.
                    if (sensitivity.boostDetection) {
                        diagnosticPeak.element = maxOf(diagnosticPeak.element, vadPeak)
                        if (speechActive) diagnosticSpeechSamples.element += pcm.size
                        if (now - diagnosticLoggedAt.element >= 10_000) {
                            Log.i("MicSensitivity", "kind=${route.device.kind} peakRms=" + "%.6f".format(Locale.US, diagnosticPeak.element) + " speechMs=${diagnosticSpeechSamples.element * 1000L / AudioSource.SAMPLE_RATE}")
                            diagnosticPeak.element = 0f
                            diagnosticSpeechSamples.element = 0L
                            diagnosticLoggedAt.element = now
                        }
                    }
                    // Update capture controls at about 20 Hz.
                    levelPeak.element = maxOf(levelPeak.element, vadPeak)
                    // Keeps the maximum peak between updates, so a spike inside a 50 ms window
                    // still reaches the meter before the reset.
                    if (now - levelLoggedAt.element >= 50) {
                        service.controller.level(levelPeak.element)
                        levelPeak.element = 0f
                        levelLoggedAt.element = now
                    }
                }
            }
        }
    }
}
