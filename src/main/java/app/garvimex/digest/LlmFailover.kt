package app.garvimex.digest

import android.content.Context
import android.util.Log
import app.garvimex.data.MemoryDao
import app.garvimex.usage.UsagePurpose
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * 备用方案：开关打开后，当前方案调用失败就按方案库的顺序换下一条能用的方案再试。
 * 刚失败的方案冷却一段时间，冷却中的排到后面（[CoolingOrder]）；测试通过即清掉冷却。
 */
class LlmFailover(
    context: Context,
    private val providers: AndroidLlmProviders,
    internal val now: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs = context.getSharedPreferences("llm-failover", Context.MODE_PRIVATE)
    private val _enabled = MutableStateFlow(prefs.getBoolean("enabled", false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** 一次失败后的冷却：到 [until] 为止排在后面。 */
    internal class Cooling(val until: Long, val error: LlmError)

    /** 按方案 id 记的冷却。 */
    internal val cooling = ConcurrentHashMap<String, Cooling>()

    /** 一条候选：方案与它的密钥。 */
    class Candidate(val preset: LlmPreset, val key: String)

    /** 一次流式对话：记住最后成功的方案与密钥，后续轮次从它开始；已输出正文后不再换方案。 */
    class StreamSession(preset: LlmPreset, key: String) {
        @Volatile var preset: LlmPreset = preset
        @Volatile var key: String = key
        @Volatile var emitted: Boolean = false
    }

    init {
        providers.onTestSuccess = ClearCallback(this)
    }

    fun setEnabled(enabled: Boolean) {
        check(prefs.edit().putBoolean("enabled", enabled).commit())
        _enabled.value = enabled
    }

    /** 清掉该方案的失败状态。 */
    fun clear(id: String) {
        cooling.remove(id)
    }

    /** 开关打开且方案库里另有能用的方案。 */
    fun hasBackup(preset: LlmPreset): Boolean = enabled.value && backups(preset).isNotEmpty()

    /** 没有密钥也能请求：方案本身不需要密钥，或有备用方案可换。 */
    fun isAvailable(preset: LlmPreset): Boolean = preset.allowsEmptyKey() || hasBackup(preset)

    /**
     * 包一层备用：先用给定方案，失败（[LlmException]）再按顺序试别的方案。失败调用的用量记在 [purpose] 下。
     */
    fun request(
        feature: String,
        dao: MemoryDao,
        purpose: UsagePurpose,
        request: suspend (LlmPreset, String, String, String) -> LlmReply,
    ): suspend (LlmPreset, String, String, String) -> LlmReply = { preset, key, system, user ->
        val chat = ChatAttempt(system, user, request, MemoryUsageRecorder(dao, purpose))
        attempt(feature, Candidate(preset, key)) { candidate ->
            val reply = chat(candidate.preset, candidate.key)
            if (candidate.preset.id == preset.id) reply else reply.copy(actualModel = reply.actualModel ?: candidate.preset.model)
        }
    }

    /** 流式调用的备用：正文已经输出过、或这一轮已带上工具结果（[hasWrites]）就不再换方案。 */
    suspend fun stream(
        feature: String,
        state: StreamSession,
        messages: JSONArray,
        tools: JSONArray,
        transport: LlmClient,
        onText: (String) -> Unit,
        onUsage: suspend (promptTokens: Long, completionTokens: Long) -> Unit,
        hasWrites: Boolean,
    ): LlmStreamReply {
        val streaming = StreamAttempt(transport, messages, tools, true, state, onText, onUsage)
        // Tool results of this turn came from the session's provider; the turn stays with it.
        return attempt(feature, Candidate(state.preset, state.key), { !state.emitted && !hasWrites }) { candidate ->
            streaming(candidate.preset, candidate.key).also { state.preset = candidate.preset }
        }
    }

    private suspend fun <T> attempt(
        feature: String,
        primary: Candidate,
        mayRetry: () -> Boolean = { true },
        call: suspend (Candidate) -> T,
    ): T {
        val order = if (enabled.value && mayRetry()) {
            (listOf(primary) + backups(primary.preset)).sortedWith(CoolingOrder<Unit>(this))
        } else {
            listOf(primary)
        }
        var first: LlmException? = null
        for ((index, candidate) in order.withIndex()) {
            try {
                return call(candidate).also {
                    clear(candidate.preset.id)
                    if (candidate.preset.id != primary.preset.id) {
                        val reason = first?.type?.human ?: "当前方案冷却中"
                        Log.i(TAG, LlmSwitch(now(), feature, primary.preset.model, candidate.preset.model, reason).toString())
                    }
                }
            } catch (e: LlmException) {
                cooling[candidate.preset.id] = Cooling(now() + coolMillis(e.type), e.type)
                first = first ?: e
                if (index == order.lastIndex || !mayRetry()) throw first
            }
        }
        throw checkNotNull(first)
    }

    /** 方案库里除 [preset] 外能用的方案，按方案库顺序。 */
    private fun backups(preset: LlmPreset): List<Candidate> = synchronized(providers.guard) {
        providers.saved.value.filter { it.id != preset.id }.mapNotNull { saved ->
            val backup = saved.preset()
            val key = providers.readKey(saved.id)
            val usable = backup.baseUrl.isNotBlank() && backup.model.isNotBlank() &&
                (key.isNotBlank() || backup.allowsEmptyKey())
            if (usable) Candidate(backup, key) else null
        }
    }

    private fun coolMillis(error: LlmError): Long = when (error) {
        LlmError.Auth, LlmError.Quota -> 30 * 60_000L
        LlmError.RateLimit -> 60_000L
        LlmError.Network, LlmError.Server, LlmError.Format -> 5 * 60_000L
    }

    private companion object {
        const val TAG = "LlmFailover"
    }
}
