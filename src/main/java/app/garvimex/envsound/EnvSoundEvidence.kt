/*
 * Serializes classifier scores to a JSON string. Whole-clip scores, kept only for a fixed label
 * set, become the top-level keys. Gap-only scores go under one nested key, with their sample
 * counts and a status.
 */
package app.garvimex.envsound

import org.json.JSONObject

data class EnvSoundEvidence(
    val whole: Map<String, Float>,
    val gaps: Map<String, Float> = emptyMap(),
    val availableGapSamples: Int = 0,
    val usedGapSamples: Int = 0,
    val gapFailed: Boolean = false,
) {
    internal fun json(): String {
        val labels = EnvSoundRules.speech + EnvSoundRules.human +
            EnvSoundRules.tags.values.flatMap { it.second } +
            EnvSoundRules.sounds.values.flatMap { it.second } +
            listOf("Subway, metro, underground", "Rail transport", "Train")
        val legacy = JSONObject(whole.filterKeys(labels::contains))
        val analysis = JSONObject()
            .put("availableSamples", availableGapSamples)
            .put("usedSamples", usedGapSamples)
            .put(
                "status",
                when {
                    gapFailed -> "failed"
                    // Order matters here. A failure wins even when enough samples were used;
                    // otherwise fewer than 32000 used samples counts as insufficient.
                    usedGapSamples < EnvSoundGaps.MIN_SAMPLES -> "insufficient"
                    else -> "ready"
                },
            )
            .put("scores", JSONObject(gaps.filterKeys(labels::contains)))
        return legacy.put("_gap075", analysis).toString()
    }
}
