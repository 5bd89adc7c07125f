/*
 * Holds a skill's input text together with transcript lines keyed by string.
 */
package app.garvimex.skills

import app.garvimex.data.TranscriptLineEntity

data class SkillInput(
    val data: String,
    val lines: Map<String, TranscriptLineEntity>,
)
