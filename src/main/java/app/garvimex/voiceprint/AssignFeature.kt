package app.garvimex.voiceprint

/**
 * Slices must be non-empty: with none, the pair check passes and first() throws.
 */
internal fun assignFeature(
            slices: List<ShortArray>,
            embedding: SpeakerEmbedding
        ): VoiceprintFeatureCache.Feature? {
            val units = slices.map { pcm -> VoiceprintMath.unit(embedding.compute(pcm)) }
            // Every pair of slices must be similar enough to count as one speaker.
            if (!units.indices.all { index ->
                    (0 until index).all { previous ->
                        VoiceprintMath.cosine(units[index], units[previous]) >= 0.65f
                    }
                }
            ) return null
            // Only the first slice's vector is kept; 32,000 samples gives 2,000.
            return VoiceprintFeatureCache.Feature(units.first(), slices.first().size / 16L)
        }
