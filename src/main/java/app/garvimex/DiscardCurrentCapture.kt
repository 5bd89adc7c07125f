/*
 * Discards the in-progress capture by calling the capture service's companion object.
 */
package app.garvimex

import app.garvimex.capture.CaptureService

private class DiscardCurrentCapture(
    private val companion: CaptureService.Companion,
) {
    suspend operator fun invoke() = with(companion) { discardCurrent() }
}
