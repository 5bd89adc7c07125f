package app.garvimex.capture

import app.garvimex.audio.AndroidInputDevices

/**
 * The parts of the application that capture runs on, built once per process by the Application
 * (GarvimexApp) and reached by the capture service and receivers as `application as CaptureApp`.
 */
interface CaptureApp {
    val store: CaptureStore
    val inputs: AndroidInputDevices
    val segmentFiles: SegmentFiles
    val quietSchedule: AndroidQuietSchedule
    val controller: AndroidCaptureController
}
