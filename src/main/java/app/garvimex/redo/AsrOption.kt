/*
 * One listed source, where note says why it is not ready.
 */
package app.garvimex.redo

import app.garvimex.transcribe.TranscribeSource

data class AsrOption(val source: TranscribeSource, val title: String, val ready: Boolean, val note: String? = null)
