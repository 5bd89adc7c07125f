/*
 * Wraps skill cards, memory events and imports in one sealed type, and each variant reads its at
 * timestamp from the item it wraps.
 */
package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent
import app.garvimex.importer.ImportRecord
import app.garvimex.skills.SkillCard

sealed interface TimelineEntry {
    val at: Long

    data class Card(val card: SkillCard) : TimelineEntry { override val at get() = card.at }
    data class Event(val event: MemoryEvent) : TimelineEntry { override val at get() = event.startAt }

    /** An import together with the events it produced. */
    data class Import(val record: ImportRecord, val events: List<MemoryEvent>) : TimelineEntry {
        /**
         * An import takes its time from the record's start, not from any of its events.
         */
        override val at get() = record.startAt
    }
}
