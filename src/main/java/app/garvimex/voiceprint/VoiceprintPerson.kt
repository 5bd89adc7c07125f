/*
 * Summary of one enrolled voiceprint person, with sample count, seconds and readiness.
 */
package app.garvimex.voiceprint

data class VoiceprintPerson(
    val id: Long,
    val name: String,
    val samples: Int,
    val seconds: Int,
    val ready: Boolean,
)
