/*
 * Sets or clears the playback hold on the capture service's companion object.
 */
package app.garvimex

import app.garvimex.capture.CaptureService

private class PlaybackHoldToggle(
    private val companion: CaptureService.Companion,
) {
    operator fun invoke(hold: Boolean) {
        with(companion) { playbackHold(hold) }
    }
}
