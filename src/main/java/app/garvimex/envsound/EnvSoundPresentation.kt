/*
 * Adds environment-sound details to skill cards and daily reviews, using the
 * LocalEnvSoundRepository held by AppGraph. decorate(card) keeps events that overlap the card's
 * time window and were created no later than the card was generated. Weekly cards then get a short
 * impression from weekly(), and other cards get one labelled line per event from line().
 * decorate(review) and append() add line() output under each review line. If the feature is not
 * ready, the repository is another type, or showInSummaries is off, the input comes back
 * unchanged, except that weekly cards still lose their environment fields.
 */
package app.garvimex.envsound

import app.garvimex.AppGraph
import app.garvimex.review.DailyReview
import app.garvimex.skills.FieldType
import app.garvimex.skills.FieldValue
import app.garvimex.skills.SKILL_ZONE
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillField
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import java.time.DayOfWeek

object EnvSoundPresentation {
    /**
     * These are the keys the weekly decoration writes; removing them first means decorating the
     * same card again does not stack copies.
     */
    private val weeklyEnvironmentKeys = setOf("env_sound_overview", "env_sound_observations", "env_sound_impression")

    internal fun changes(): Flow<Unit> {
        // Other setups emit a single Unit, so collectors still run once.
        val concrete = if (AppGraph.isEnvSoundReady) AppGraph.envSound as? LocalEnvSoundRepository else null
        return concrete?.let { combine(it.settings, it.presentation, it.eventMetadata) { _, _, _ -> } } ?: flowOf(Unit)
    }

    private fun SkillCard.withoutWeeklyEnvironment() = copy(
        fields = fields.filterNot { it.key in weeklyEnvironmentKeys },
        values = values - weeklyEnvironmentKeys,
    )

    fun decorate(card: SkillCard): SkillCard {
        val current = if (card.skillId == "weekly") card.withoutWeeklyEnvironment() else card
        if (!AppGraph.isEnvSoundReady) return current
        val repository = AppGraph.envSound as? LocalEnvSoundRepository ?: return current
        if (!repository.settings.value.showInSummaries) return current
        // A weekly card covers Monday 00:00 of the card date's week up to the start of the next
        // day in SKILL_ZONE; for a Thursday, that is Monday through Thursday. Other cards use
        // at..endAt, and a card with no endAt is returned as is.
        val start = if (current.skillId == "weekly") current.date.with(DayOfWeek.MONDAY).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli() else current.at
        val end = if (current.skillId == "weekly") current.date.plusDays(1).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli() else current.endAt ?: return current
        val events = repository.eventMetadata.value
            .filter { it.startAt < end && it.endAt > start && it.createdAt <= current.generatedAt }
            .sortedBy { it.startAt }
        val sounds = repository.presentation.value
        if (current.skillId == "weekly") {
            return weekly(current, events.mapNotNull { sounds[it.id] })
        }
        // Events with no sound data give a blank line and are skipped; the others are prefixed
        // with the event title.
        val lines = events.mapNotNull { event -> line(event.id)?.takeIf(String::isNotBlank)?.let { "${event.title}：$it" } }
        if (lines.isEmpty()) return current
        return current.copy(
            fields = (current.fields.filterNot { it.key == "env_sound_observations" } + SkillField("env_sound_observations", "各件事的环境", FieldType.Bullets, "")),
            values = current.values + ("env_sound_observations" to FieldValue(items = lines))
        )
    }

    internal fun weekly(card: SkillCard, sounds: List<EventSounds>): SkillCard {
        val base = card.withoutWeeklyEnvironment()
        // Sounds in enum order come first, then tags, with duplicate labels removed and at most
        // three kept; two sounds and two tags give both sounds and the first tag.
        val selected = (
            sounds.flatMap(EventSounds::sounds).distinct().sortedBy(SpecialSound::ordinal)
                .map { if (it == SpecialSound.Knock) "敲门声" else it.title } +
                sounds.flatMap(EventSounds::tags).distinct().sortedBy(EnvTag::ordinal).map(EnvTag::title)
            ).distinct().take(3)
        if (selected.isEmpty()) return base
        return base.copy(
            fields = base.fields + SkillField("env_sound_impression", "本周声音印象", FieldType.Tags, ""),
            values = base.values + ("env_sound_impression" to FieldValue(items = selected)),
        )
    }

    /**
     * Tag text comes before sound text, joined by a separator; either part is left out when its
     * set is empty.
     */
    fun line(eventId: Long?): String {
        if (eventId == null || !AppGraph.isEnvSoundReady) return ""
        val repository = AppGraph.envSound as? LocalEnvSoundRepository ?: return ""
        if (!repository.settings.value.showInSummaries) return ""
        val sounds = repository.presentation.value[eventId] ?: return ""
        return listOf(
            sounds.tags.takeIf(Set<*>::isNotEmpty)?.joinToString("、", "环境：") { it.title },
            sounds.sounds.takeIf(Set<*>::isNotEmpty)?.joinToString("、", "期间有") { if (it == SpecialSound.Knock) "敲门声" else it.title },
        ).filterNotNull().joinToString("；")
    }

    fun decorate(review: DailyReview): DailyReview = review.copy(
        sections = review.sections.map { section ->
            section.copy(lines = section.lines.mapIndexed { index, line ->
                append(line, section.eventIds.getOrNull(index))
            })
        }
    )

    fun append(text: String, eventId: Long?): String {
        val suffix = line(eventId)
        // The endsWith check keeps a second pass from adding the same suffix twice.
        return if (suffix.isBlank() || text.endsWith(suffix)) text else "$text\n$suffix"
    }
}
