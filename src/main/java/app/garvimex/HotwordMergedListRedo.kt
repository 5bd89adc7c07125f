/*
 * Returns the merged hotword list from the Android hotword settings.
 */
package app.garvimex

import app.garvimex.transcribe.AndroidHotwordSettings

private class HotwordMergedListRedo(
    private val settings: AndroidHotwordSettings,
) {
    operator fun invoke(): List<String> = settings.merged()
}
