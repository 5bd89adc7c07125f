/*
 * Keeps a user-edited hotword list in the "transcribe" preferences and exposes it as a state flow.
 * A second flow is built from the names of saved voiceprint people; merged() combines a snapshot
 * of both lists.
 */
package app.garvimex.transcribe

import android.content.Context
import android.content.SharedPreferences
import app.garvimex.data.VoiceprintDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray

/** Explicit hotwords are persisted locally; automatic terms come from the names of saved voiceprint profiles. */
class AndroidHotwordSettings(
    context: Context,
    dao: VoiceprintDao,
    scope: CoroutineScope,
) : HotwordSettings {
    private val prefs: SharedPreferences = context.getSharedPreferences("transcribe", Context.MODE_PRIVATE)
    /**
     * Missing or unreadable stored JSON gives an empty list instead of failing construction.
     */
    private val current = MutableStateFlow(runCatching {
        val arr = JSONArray(prefs.getString("hotwords", "[]"))
        Hotwords.normalize(List(arr.length()) { arr.getString(it) })
    }.getOrDefault(emptyList()))
    override val words: StateFlow<List<String>> = current.asStateFlow()
    /**
     * Collected eagerly from construction, so the value is an empty list until the first result
     * from the DAO arrives.
     */
    override val automatic: StateFlow<List<String>> = dao.observePeople()
        .map { people -> Hotwords.normalize(people.map { it.name }.filterNot { it == "我" }, Int.MAX_VALUE) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override fun setWords(words: List<String>) {
        val normalized = Hotwords.normalize(words)
        // The normalized list is committed before it is published, so a failed write throws and
        // leaves words unchanged.
        check(prefs.edit().putString("hotwords", JSONArray(normalized).toString()).commit()) { "热词保存失败" }
        current.value = normalized
    }
    /**
     * Reads the current values of both flows at call time, so a later update is not reflected in a
     * list already returned.
     */
    fun merged(): List<String> = Hotwords.merge(words.value, automatic.value)
}
