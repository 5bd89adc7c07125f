/*
 * Returns the merged hotword list from settings, the same call as the redo variant.
 */
package app.garvimex

import app.garvimex.transcribe.AndroidHotwordSettings

private class HotwordMergedListSkill(
    private val settings: AndroidHotwordSettings,
) {
    operator fun invoke(): List<String> = settings.merged()
}
