/*
 * Embeds the speech with compute, then passes the result through VoiceprintMath.unit.
 */
package app.garvimex.voiceprint

internal fun SpeakerEmbedding.unitVector(speech: ShortArray): FloatArray =
        VoiceprintMath.unit(compute(speech))
