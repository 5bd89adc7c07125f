package app.garvimex.capture

import android.app.Application
import app.garvimex.audio.AndroidInputDevices

/** The capture parts wired as GarvimexApp wires them, over an in-memory dao and a recording sink. */
class TestCaptureApp : Application(), CaptureApp {
    val dao = MemoryCaptureDao()
    val sinks = RecordedSinks()
    override val store by lazy { CaptureStore(this, dao) }
    override val inputs by lazy { AndroidInputDevices(this) }
    override val segmentFiles: SegmentSinks get() = sinks
    override val quietSchedule by lazy {
        AndroidQuietSchedule(
            store.prefs, arm = { at -> AndroidQuietSchedule.arm(this, at) },
            onStart = CaptureService.Companion::onQuietScheduleIdle,
        )
    }
    override val controller by lazy { AndroidCaptureController(this, store) }
}

/** Keeps the source and sample count of every segment the segmenter keeps. */
class RecordedSinks : SegmentSinks {
    val kept = mutableListOf<Pair<String, Int>>()
    override fun sink(epoch: Long, sourceId: String, minSpeechSamples: Int) = object : SpeechSegmenter.Sink {
        var samples = 0
        override fun begin(startSample: Long) { samples = 0 }
        override fun write(samples: ShortArray) { this.samples += samples.size }
        override fun end(endSample: Long, keep: Boolean) { if (keep) kept += sourceId to samples }
    }
}
