package app.garvimex.capture

import app.garvimex.audio.AndroidInputDevices

/**
 * The parts of the application that capture runs on, built once per process by the Application
 * (GarvimexApp) and reached by the capture service and receivers as `application as CaptureApp`.
 */
interface CaptureApp {
    val store: CaptureStore
    val inputs: AndroidInputDevices
    val segmentFiles: SegmentSinks
    val quietSchedule: AndroidQuietSchedule
    val controller: AndroidCaptureController
}

/** Opens the sink that one segment is written to; [SegmentFiles] is the app's. */
interface SegmentSinks {
    /** [epoch] is the wall-clock ms of sample 0. */
    fun sink(epoch: Long, sourceId: String = "mic", minSpeechSamples: Int = 16_000): SpeechSegmenter.Sink
}
