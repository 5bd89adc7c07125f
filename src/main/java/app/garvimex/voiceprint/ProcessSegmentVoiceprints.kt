/*
 * Assigns a speaker identity to each line of a segment and, when training, keeps automatic
 * voiceprint samples up to date. Stale auto samples are pruned against the user's vector first,
 * then each group's lines are voted and one auto sample may be stored, and finally auto samples
 * are trimmed and the segment is marked processed.
 */
package app.garvimex.voiceprint

import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.data.VoiceprintDao
import app.garvimex.data.VoiceprintSampleEntity

internal suspend fun LocalVoiceprintRepository.processSegmentVoiceprints(
    candidates: List<SpeakerIdentity.Candidate>,
    train: Boolean,
    features: Map<LocalVoiceprintRepository.Group, List<WindowedVoiceprint.Observation>>,
    round: LocalVoiceprintRepository.Round,
    segment: SegmentEntity,
    input: LocalVoiceprintRepository.SegmentInput,
) {
    // The candidate with id 0 is treated as the user, and pruning runs only when that candidate is
    // present.
    val user = candidates.firstOrNull { it.id == 0L }
    if (train && user != null) {
        // Drop auto samples that are long or no longer close to the user's voiceprint.
        dao.allSamples().filter { it.source == "auto" }.forEach { sample ->
            val score = runCatching {
                VoiceprintMath.cosine(VoiceprintMath.decode(sample.vector), user.vector)
            }.getOrDefault(0f)
            // Samples over 3,000 ms or below cosine 0.85, including ones that fail to decode and
            // score 0, are removed only if they carry both a segment id and a group key.
            if ((sample.durationMillis > 3_000L || score < 0.85f) && sample.segmentId != null && sample.groupKey != null) {
                dao.removeSample(sample.segmentId, sample.groupKey)
            }
        }
    }
    features.forEach { (group, observations) ->
        val eligibleCandidates = candidates.filterNot {
            // The user is dropped as a candidate for groups whose key is in input.excluded.
            it.id == 0L && group.key in input.excluded
        }
        group.lines.forEach { line ->
            // A speaker named by hand stays as it was set.
            if (line.speakerManual) return@forEach
            val uncertain = line.speakerTag?.startsWith("uncertain:") == true
            // Uncertain lines are written with a null person, name and score instead of being
            // voted.
            val match = if (uncertain)
                SpeakerIdentity.Match(null, null, null)
            else
                WindowedVoiceprint.vote(line, observations, eligibleCandidates)
            dao.identity(listOf(line.id), match.personId, match.name, match.score)
        }
        // A sample is drawn only when the round names no people, playback is 0 and no line in the
        // group is manual or uncertain.
        val sample = if (
            round.people.isEmpty() &&
            segment.playbackMillis == 0L &&
            group.lines.none { it.speakerManual || it.speakerTag?.startsWith("uncertain:") == true }
        ) WindowedVoiceprint.autoSample(observations, eligibleCandidates)
        else null
        // This check keeps at most one saved sample per segment and group key.
        if (train && sample != null && dao.allSamples().none { it.segmentId == segment.id && it.groupKey == group.key }) {
            dao.saveSample(
                VoiceprintSampleEntity(
                    source = "auto",
                    sourceLineId = group.lines.first().id,
                    segmentId = segment.id,
                    groupKey = group.key,
                    vector = VoiceprintMath.encode(requireNotNull(sample.vector)),
                    durationMillis = sample.durationMillis,
                    createdAt = now(),
                )
            )
        }
    }
    if (train) dao.trimAutoSamples()
    dao.processed(segment.id, now())
}
