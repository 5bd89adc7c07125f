/*
 * Splits voice vectors into two speaker groups and renames transcript speakers for an import. two
 * runs a small two-cluster k-means on cosine similarity, seeded with the least similar pair of
 * vectors. channelNames sorts lines and relabels them either by audio channel or relative to the
 * tag used by "我" lines.
 */
package app.garvimex.importer

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.voiceprint.VoiceprintMath

internal object ImportSpeakerGroups {
    /**
     * Returns a group index, 0 or 1, for each vector in input order; with two or fewer vectors
     * each simply gets its own index.
     */
    fun two(vectors: List<FloatArray>): List<Int> {
        if (vectors.size <= 2) {
            return vectors.indices.toList()
        }
        // Tries every pair with right below left, so three vectors check (0,1), (0,2) and (1,2),
        // and keeps the least similar pair as seeds.
        val pair = vectors.indices
            .flatMap { left -> (0 until left).map { right -> right to left } }
            .minBy { (right, left) ->
                VoiceprintMath.cosine(vectors[left], vectors[right])
            }
            .let { it.first to it.second }
        var centroids = listOf(vectors[pair.first], vectors[pair.second])
        var assign = emptyList<Int>()
        repeat(8) {
            // On a cosine tie the vector goes to group 0.
            val next = vectors.map { vector ->
                if (VoiceprintMath.cosine(vector, centroids[0]) >= VoiceprintMath.cosine(vector, centroids[1])) 0 else 1
            }
            // Stops once a round reproduces the previous assignment; the first round never matches
            // because assign starts empty.
            if (next == assign) {
                return next
            }
            assign = next
            // An empty group keeps its previous centroid
            centroids = (0..1).map { group ->
                vectors.filterIndexed { index, _ -> next[index] == group }
                    .takeIf { it.isNotEmpty() }
                    ?.let { VoiceprintMath.representative(it) }
                    ?: centroids[group]
            }
        }
        // After eight rounds the last assignment is returned even if it was still changing.
        return assign
    }

    fun channelNames(lines: List<TranscriptLineEntity>): List<TranscriptLineEntity> {
        // self is null unless every "我" line shares exactly one non-null tag.
        val self = lines.filter { it.speakerName == "我" }.mapNotNull { it.speakerTag }.distinct().singleOrNull()
        return lines.sortedWith(compareBy(TranscriptLineEntity::startAt, TranscriptLineEntity::speakerTag, TranscriptLineEntity::id)).map {
            val name = if (self == null) {
                // With no self tag, any tag other than "channel:0", including null, is named as
                // the right channel.
                if (it.speakerTag == "channel:0") "左声道" else "右声道"
            } else if (it.speakerTag == self) {
                "我"
            } else {
                "对方"
            }
            // Only "我" lines keep their score and get person id 0; the rest have both cleared.
            it.copy(speakerName = name, speakerScore = if (name == "我") it.speakerScore else null, speakerPersonId = if (name == "我") 0L else null)
        }
    }
}
