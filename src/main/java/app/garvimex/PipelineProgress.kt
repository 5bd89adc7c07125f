package app.garvimex

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Live pipeline progress: which stage the current episode is in and how far it has got. A process-wide flow holding a single state.
 */
object PipelineProgress {
    /** A stage with its display order and titles, for the step indicator. */
    enum class Stage(
        val step: Int,
        val title: String,
        val short: String,
    ) {
        /**
         * step orders the indicator: Queued is 0, so the wait shows before the real stages 1 to 4.
         */
        Queued(0, "排队中", "排队"),
        Transcribe(1, "转写录音", "转写"),
        Voiceprint(2, "识别说话人", "认人"),
        Digest(3, "整理成事件", "整理"),
        Skills(4, "生成技能卡片", "卡片");
    }

    data class State(
        val stage: Stage? = null,
        val done: Int = 0,
        val total: Int = 0,
        val detail: String? = null,
        /** elapsedRealtime() when the current stage (or the queued wait) began. 0 when idle. */
        val since: Long = 0L,
        /**
         * elapsedRealtime() of when the CURRENT step began (reset on a stage, counter or detail-step change). 0 when idle.
         */
        val stepSince: Long = 0L,
    )

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State> = _state.asStateFlow()

    /* Marks the episode as waiting; ignored while a real stage is running. */
    fun queued(reason: String) {
        /**
         * A running stage is returned unchanged, so a late call cannot pull it back to waiting. A
         * repeat while queued replaces the reason and restarts both clocks.
         */
        _state.update { s ->
            if (s.stage != null && s.stage != Stage.Queued) s
            else {
                val now = now()
                State(Stage.Queued, 0, 0, reason, now, now)
            }
        }
    }

    /* Open a stage: resets the counter and detail, and restarts both clocks. */
    fun stage(stage: Stage) {
        val now = now()
        // Replaced outright, not merged, so the old counter, detail and queued wait are dropped.
        _state.value = State(stage, 0, 0, null, now, now)
    }

    /* Per-item counter within the stage: 2/5. */
    fun progress(done: Int, total: Int) {
        // An unchanged counter keeps s, so the flow emits nothing. A change restarts stepSince but
        // never since.
        _state.update { s ->
            if (s.done == done && s.total == total) s else s.copy(done = done, total = total, stepSince = now())
        }
    }

    /* Free-text detail: "第 8/360 段", "整场重整中…". */
    fun detail(text: String?) {
        _state.update { s ->
            val stepSince = if (phaseKey(s.detail) == phaseKey(text)) s.stepSince else now()
            s.copy(detail = text, stepSince = stepSince)
        }
    }

    /* A coarse key for "which step": the detail with digits, dots, percent signs and slashes removed, so a ticking counter ("第 8/360 段", "38%") does not reset the per-step clock. */
    private fun phaseKey(text: String?): String? = text?.replace(Regex("[0-9.%／/]+"), "")?.trim()

    /* Back to idle. */
    fun finish() {
        _state.value = State()
    }

    /* elapsedRealtime, not currentTimeMillis: durations must not jump when the wall clock is adjusted. Opaque absolute value — subtract to get a duration, do not print it as a time. */
    private fun now() = SystemClock.elapsedRealtime()
}
