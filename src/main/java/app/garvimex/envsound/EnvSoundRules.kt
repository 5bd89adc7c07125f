/*
 * Turns AudioSet label scores into one segment decision. The whole-segment scores pick Media,
 * Skipped, Skippable or Keep, and the separate gap scores pick which environment tags and special
 * sounds are reported. Each tag and sound pairs a threshold with its labels and fires when the
 * highest score among those labels reaches that threshold. Every outcome needs settings.enabled
 * and needs every listed label scored within 0..1. windows chooses the sample ranges to score.
 */
package app.garvimex.envsound

/** [cn] 根据 AudioSet 分数和固定合并策略得到最终的段落判定和轨道集合。 */
object EnvSoundRules {
    /** [cn] 可跳过段落的人声上限。 */
    const val speechLimit = 0.2f
    const val humanLimit = 0.05f
    /** [cn] 判为影视的有效人声门槛。 */
    const val mediaSpeech = 0.05f
    const val mediaMusic = 0.9f
    const val contentLimit = 0.2f

    val speech = listOf(
        "Speech", "Male speech, man speaking", "Female speech, woman speaking",
        "Child speech, kid speaking", "Conversation", "Narration, monologue", "Whispering",
        "Speech synthesizer",
    )
    /** [cn] 人声事件。 */
    val human = listOf(
        "Baby cry, infant cry", "Crying, sobbing", "Laughter", "Cough", "Breathing",
        "Screaming", "Shout",
    )
    /**
     * Each tag pairs a threshold with its labels; linkedMapOf keeps declaration order, so the
     * returned key sets iterate in this order.
     */
    val tags = linkedMapOf(
        EnvTag.Music to (0.8f to listOf("Music")),
        EnvTag.Keyboard to (0.02f to listOf("Computer keyboard", "Typing")),
        EnvTag.Rain to (0.2f to listOf("Rain", "Rain on surface", "Raindrop")),
        // [cn] 宠物叫声。
        EnvTag.Pet to (0.1f to listOf("Dog", "Bark", "Cat", "Meow", "Purr")),
        // [cn] 流水声：冲刷、滴水等水声。
        EnvTag.Water to (0.05f to listOf("Water", "Water tap, faucet", "Pour", "Drip")),
        // [cn] 大功率白噪音设备：吸尘器、空调、风扇。
        EnvTag.Appliance to (0.005f to listOf(
            "Vacuum cleaner", "Air conditioning", "Mechanical fan",
        )),
        EnvTag.Footsteps to (0.02f to listOf("Walk, footsteps")),
        EnvTag.AlarmClock to (0.01f to listOf("Alarm clock")),
        EnvTag.Traffic to (0.3f to listOf(
            "Vehicle", "Traffic noise, roadway noise", "Car", "Train", "Aircraft",
            "Helicopter", "Vehicle horn, car horn, honking", "Siren",
        )),
    )
    val sounds = linkedMapOf(
        SpecialSound.BabyCry to (0.05f to listOf("Baby cry, infant cry")),
        SpecialSound.Knock to (0.3f to listOf("Knock")),
        SpecialSound.DogBark to (0.1f to listOf("Dog", "Bark")),
        SpecialSound.Siren to (0.3f to listOf(
            "Siren", "Police car (siren)", "Ambulance (siren)",
            "Fire engine, fire truck (siren)",
        )),
    )

    data class Decision(
        val verdict: SegmentVerdict,
        val reason: String?,
        val tags: Set<EnvTag>,
        val sounds: Set<SpecialSound>,
        val skip: Boolean,
        val markMedia: Boolean,
    )

    /**
     * Gap scores are dropped when gap scoring failed or used fewer than 32000 samples; the
     * resulting empty map fails the gap validity check, so no tags or special sounds are reported,
     * though the verdict is still decided.
     */
    fun decide(evidence: EnvSoundEvidence, settings: EnvSoundSettings, me: Boolean): Decision =
        decide(
            evidence.whole,
            settings,
            me,
            (if (evidence.gapFailed || evidence.usedGapSamples < 32000) {
                null
            } else {
                evidence.gaps
            }) ?: emptyMap(),
        )

    private fun Map<String, Float>.maxScore(names: List<String>) =
        names.maxOfOrNull { this[it] ?: 0f } ?: 0f

    /**
     * A label missing from the map counts as invalid, so an empty map passes only for an empty
     * name list.
     */
    private fun Map<String, Float>.allValid(names: Iterable<String>) =
        names.all { this[it]?.let { score -> score in 0f..1f } == true }

    fun decide(
        scores: Map<String, Float>,
        settings: EnvSoundSettings,
        me: Boolean,
        gapScores: Map<String, Float> = emptyMap(),
    ): Decision {
        val speechMax = scores.maxScore(speech)
        val humanMax = scores.maxScore(human)
        val musicMax = scores["Music"] ?: 0f
        val allNames = speech + human + tags.values.flatMap { it.second } +
            sounds.values.flatMap { it.second }
        val modelValid = scores.allValid(allNames)
        val gapValid = gapScores.allValid(
            tags.values.flatMap { it.second } + sounds.values.flatMap { it.second }
        )
        // Media needs speech of at least 0.05 together with music of at least 0.9; me suppresses
        // both media and skipping.
        val media = settings.enabled && modelValid && !me && speechMax >= mediaSpeech &&
            musicMax >= mediaMusic
        // Skipping needs near-silent speech and human sounds yet some tag or special-sound label
        // at 0.2 or more, e.g. speech 0.1, human 0.01 and rain 0.5 qualify.
        val skipped = settings.enabled && modelValid && !me && settings.skip != SkipMode.Off &&
            speechMax < speechLimit && humanMax < humanLimit &&
            scores.maxScore(tags.values.flatMap { it.second } + sounds.values.flatMap { it.second }) >= contentLimit
        // Media outranks skipping; SkipMode.On makes a skip definite, while any other mode except
        // Off only marks it skippable.
        val verdict = when {
            media -> SegmentVerdict.Media
            skipped && settings.skip == SkipMode.On -> SegmentVerdict.Skipped
            skipped -> SegmentVerdict.Skippable
            else -> SegmentVerdict.Keep
        }
        val reason = when (verdict) {
            SegmentVerdict.Media -> "疑似影视"
            SegmentVerdict.Keep -> null
            else -> if (musicMax >= contentLimit) "音乐" else "环境音"
        }
        // Tags are checked against gap scores, not whole-segment scores; special sounds are also
        // withheld for media segments.
        val activeTags = if (settings.enabled && settings.tags && modelValid && gapValid) {
            tags.filter { gapScores.maxScore(it.value.second) >= it.value.first }.keys
        } else emptySet()
        val activeSounds = if (settings.enabled && settings.specialSounds && modelValid &&
            gapValid && !media
        ) sounds.filter { gapScores.maxScore(it.value.second) >= it.value.first }.keys else emptySet()
        return Decision(
            verdict, reason, activeTags, activeSounds,
            skip = verdict == SegmentVerdict.Skipped || (media && settings.media == MediaMode.SkipTranscribe),
            markMedia = media && settings.media == MediaMode.MarkMedia,
        )
    }

    /**
     * Up to 480000 samples yield one full range; longer input yields start, middle and end windows
     * of 160000, e.g. 600000 gives starts 0, 220000 and 440000.
     */
    fun windows(samples: Int): List<IntRange> {
        require(samples > 0); val width = 160000
        if (samples <= 480000) return listOf(0 until samples)
        val max = samples - width
        return listOf(0, max / 2, max).distinct().map { it until it + width }
    }
}
