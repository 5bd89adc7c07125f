/*
 * Hands out the settings' merged hotword list as a no-argument supplier, read again on each call.
 */
package app.garvimex

import app.garvimex.transcribe.AndroidHotwordSettings

fun hotwordsMerged(settings: AndroidHotwordSettings): () -> List<String> = settings::merged
