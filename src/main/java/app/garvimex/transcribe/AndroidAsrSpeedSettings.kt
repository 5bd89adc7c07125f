/*
 * Keeps ASR speed settings as an append-only list of entries saved in SharedPreferences under
 * "history". Each entry records when it took effect, the separate-speakers flag, whether class
 * mode is on, and an optional class-mode end time. Each setter copies the latest entry with one
 * change, commits the whole list, then refreshes the two state flows. Refresh also starts a
 * coroutine timer that runs again at the class-mode end time, so the flow turns off without
 * another call. effectiveSeparateSpeakers reads the history to answer for a past moment instead of
 * the current one.
 */
package app.garvimex.transcribe

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Persists ASR speed settings as a timestamped history and exposes the current values as state flows. */
internal class AndroidAsrSpeedSettings(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
) : AsrSpeedSettings {
    /**
     * until is an end time in the same millisecond clock as at; null means class mode has no end.
     */
    private data class Entry(val at: Long, val separate: Boolean, val classroom: Boolean, val until: Long?)

    private var history: List<Entry> =
        JSONArray(prefs.getString("history", "[]")).let { array ->
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Entry(
                    item.getLong("at"),
                    item.getBoolean("separate"),
                    item.getBoolean("classroom"),
                    if (item.isNull("until")) null else item.getLong("until"),
                )
            }
        }

    /**
     * With no history, the default has separation on and class mode off, and its time is
     * Long.MIN_VALUE so it comes before any segment.
     */
    private fun latest(): Entry = history.lastOrNull() ?: Entry(Long.MIN_VALUE, true, false, null)
    /**
     * The end time is exclusive: with until = 1000, time 999 counts as in class mode and time 1000
     * does not.
     */
    private fun state(entry: Entry, at: Long): ClassModeState =
        if (entry.classroom && (entry.until == null || at < entry.until)) ClassModeState(true, entry.until)
        else ClassModeState()

    private val separate = MutableStateFlow(latest().separate)
    override val separateSpeakers: StateFlow<Boolean> = separate.asStateFlow()

    private val mode = MutableStateFlow(state(latest(), now()))
    override val classMode: StateFlow<ClassModeState> = mode.asStateFlow()
    private var expiry: Job? = null

    init {
        refresh()
    }

    @Synchronized
    fun refresh() {
        // Cancelling first means at most one expiry timer is pending.
        expiry?.cancel()
        separate.value = latest().separate
        mode.value = state(latest(), now())
        mode.value.endsAtMillis?.let { end ->
            expiry = scope.launch {
                // The delay is at least 1 ms even when the end time has already passed by the
                // clock.
                delay((end - now()).coerceAtLeast(1L))
                refresh()
            }
        }
    }

    @Synchronized
    private fun save(entry: Entry) {
        val updated = history + entry
        // The write is a synchronous commit, and history is replaced only after it succeeds, so a
        // failed save throws and leaves the in-memory state unchanged.
        check(prefs.edit().putString("history", JSONArray(updated.map {
            JSONObject().put("at", it.at).put("separate", it.separate).put("classroom", it.classroom)
                .put("until", it.until ?: JSONObject.NULL)
        }).toString()).commit()) { "课堂模式设置保存失败" }
        history = updated
        refresh()
    }

    @Synchronized
    override fun startClassMode(durationMinutes: Int?) {
        require(durationMinutes == null || durationMinutes > 0)
        val at = now()
        save(latest().copy(
            at = at,
            classroom = true,
            until = durationMinutes?.let { Math.addExact(at, it * 60_000L) },
        ))
    }

    @Synchronized
    override fun stopClassMode() =
        save(latest().copy(at = now(), classroom = false, until = null))

    @Synchronized
    override fun setSeparateSpeakers(on: Boolean) =
        save(latest().copy(at = now(), separate = on))

    @Synchronized
    override fun effectiveSeparateSpeakers(segmentStartMillis: Long): Boolean {
        // Picks the newest entry at or before the segment start; if two entries share a time, the
        // one appended later wins.
        val entry = history.withIndex().filter { it.value.at <= segmentStartMillis }
            .maxWithOrNull(compareBy<IndexedValue<Entry>> { it.value.at }.thenBy { it.index })
            ?.value ?: Entry(Long.MIN_VALUE, true, false, null)
        return entry.separate && !state(entry, segmentStartMillis).enabled
    }
}
