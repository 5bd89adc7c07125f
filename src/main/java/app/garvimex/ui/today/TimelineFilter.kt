package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent

/** 时间线过滤条件 */
sealed interface TimelineFilter {
    val label: String

    fun matches(e: MemoryEvent): Boolean

    data object All : TimelineFilter {
        override val label = "全部"

        override fun matches(e: MemoryEvent) = true
    }

    data object Starred : TimelineFilter {
        override val label = "重点"

        override fun matches(e: MemoryEvent) = e.starred
    }

    /**
     * Half-open window: an event ending exactly at start or starting exactly at end does not
     * match.
     */
    data class Env(override val label: String, val start: Long, val end: Long) : TimelineFilter {
        // 与 [start, end) 时间窗有交集的非媒体事件
        override fun matches(e: MemoryEvent) = !isMedia(e) && e.startAt < end && e.endAt > start
    }

    data object Meeting : TimelineFilter {
        override val label = "会议"

        override fun matches(e: MemoryEvent) = e.scene == "会议" && !isMedia(e)
    }

    data object Media : TimelineFilter {
        override val label = "媒体"

        override fun matches(e: MemoryEvent) = isMedia(e)
    }

    data object HasItems : TimelineFilter {
        override val label = "有待办"

        /**
         * Unlike Ideas, Person and Meeting, this filter does not exclude media events.
         */
        private val ACTION_CATEGORIES = setOf("待办", "约定", "备忘")

        override fun matches(e: MemoryEvent) = e.items.any { it.category in ACTION_CATEGORIES }
    }

    data object Ideas : TimelineFilter {
        override val label = "灵感"

        override fun matches(e: MemoryEvent) = !isMedia(e) && e.items.any { it.category == "灵感" }
    }

    data class Person(val name: String) : TimelineFilter {
        /**
         * The label is the name itself, and two Person filters are equal when their names are
         * equal.
         */
        override val label = name

        override fun matches(e: MemoryEvent) = !isMedia(e) && e.people.contains(name)
    }
}
