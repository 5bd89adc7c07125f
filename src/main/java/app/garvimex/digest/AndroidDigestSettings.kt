/*
 * Holds digest settings in the private "digest" preferences file. Pause, max wait, interval and
 * deep-thinking values are clamped where they have a range, written with a synchronous commit, and
 * only then published through StateFlows. Preset choice, keys and the custom entry are handed to
 * providers, and hasKey is recomputed whenever providers reports a change. test and check take
 * credentials with a null id and reject a missing address, model or required key before sending
 * anything. The usage of each reply they get is recorded under NonCancellable, so cancelling the
 * caller does not drop it.
 */
package app.garvimex.digest

import android.content.Context
import android.content.SharedPreferences
import app.garvimex.transcribe.RemoteModels
import app.garvimex.transcribe.fetchRemoteModels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * [DigestSettings] 的 Android 实现。切「当前在用方案」= 激活方案库里的一条。
 */
class AndroidDigestSettings(
    context: Context,
    private val client: LlmClient,
    val providers: AndroidLlmProviders,
    private val recordUsage: suspend (LlmReply) -> Unit = {},
) : DigestSettings {
    /** 备用方案开关与死活判定（见 [LlmFailover]）。 */
    val failover = LlmFailover(context, providers)
    val timing = AndroidDigestTiming(context)
    // Builds providers from the same context, client and recordUsage, so providers and these
    // settings share one usage callback.
    constructor(
        context: Context,
        client: LlmClient,
        recordUsage: suspend (LlmReply) -> Unit = {},
    ) : this(context, client, AndroidLlmProviders(context, client, recordUsage), recordUsage)

    // Every setter below writes here with commit, not apply, so the value is on disk before the
    // flow changes.
    private val prefs: SharedPreferences = context.getSharedPreferences("digest", Context.MODE_PRIVATE)

    // A stored value is clamped again when read, so a stored 90 starts as 60.
    private val _pauseMinutes =
        MutableStateFlow(prefs.getInt("pauseMinutes", DEFAULT_PAUSE).coerceIn(PAUSE_RANGE))
    val pauseMinutes: StateFlow<Int> = _pauseMinutes.asStateFlow()
    fun setPauseMinutes(value: Int) {
        val clamped = value.coerceIn(PAUSE_RANGE)
        // check throws IllegalStateException if commit returns false, and the flow is left
        // untouched. Example: setPauseMinutes(1) stores and publishes 3.
        check(prefs.edit().putInt("pauseMinutes", clamped).commit())
        _pauseMinutes.value = clamped
    }

    // 最长等待（分钟），范围见 [MAX_WAIT_RANGE]。
    private val _maxWaitMinutes =
        MutableStateFlow(prefs.getInt("maxWaitMinutes", DEFAULT_MAX_WAIT).coerceIn(MAX_WAIT_RANGE))
    val maxWaitMinutes: StateFlow<Int> = _maxWaitMinutes.asStateFlow()

    // 汇总间隔（分钟），范围 15–720；尚未单独保存时取转写设置里的 interval。
    private val _intervalMinutes = MutableStateFlow(
        prefs.getInt(
            "interval",
            Context.MODE_PRIVATE.let {
                // Used only when "digest" has no "interval" key: it reads "interval" from the
                // "transcribe" file, defaulting to 30, and the result is clamped, so a transcribe
                // value of 5 becomes 15.
                context.getSharedPreferences("transcribe", it).getInt("interval", 30)
            },
        ).coerceIn(15, 720),
    )
    val intervalMinutes: StateFlow<Int> = _intervalMinutes.asStateFlow()

    // 大模型深度思考开关，持久化，默认关闭；[digestRequest] 按它传参。
    private val _deepThinking = MutableStateFlow(prefs.getBoolean("deepThinking", false))
    val deepThinking: StateFlow<Boolean> = _deepThinking.asStateFlow()

    // 汇总间隔改了之后的回调，由外部注入。
    var onIntervalChanged: () -> Unit = {}

    override val presetId: StateFlow<String> = providers.activeId

    // Declared above the init block, so it is initialised before the listener can write to it.
    private val _hasKey = MutableStateFlow(usable())
    override val hasKey: StateFlow<Boolean> = _hasKey.asStateFlow()

    init {
        // 方案库一变就重算「能用」。
        providers.listen { _hasKey.value = usable() }
    }

    // 备用方案开关 + 死活判定在 [failover]（[LlmFailover]）。
    val failoverEnabled: StateFlow<Boolean> get() = failover.enabled
    fun setFailoverEnabled(enabled: Boolean) = failover.setEnabled(enabled)

    // onIntervalChanged runs after the save and the flow update, so the callback sees the new
    // value; it fires even when the clamped value is unchanged.
    fun setIntervalMinutes(value: Int) {
        val clamped = value.coerceIn(15, 720)
        check(prefs.edit().putInt("interval", clamped).commit())
        _intervalMinutes.value = clamped
        onIntervalChanged()
    }

    // Not clamped; digestRequest reads the flow's current value on every call, so a change affects
    // the next request without rebuilding the lambda.
    fun setDeepThinking(on: Boolean) {
        check(prefs.edit().putBoolean("deepThinking", on).commit())
        _deepThinking.value = on
    }

    /** 总结用的请求：按深度思考开关调 chatJson。 */
    fun digestRequest(client: LlmClient): suspend (LlmPreset, String, String, String) -> LlmReply =
        { preset, key, system, user -> client.chatJson(preset, key, system, user, _deepThinking.value) }

    // Same pattern as pause, e.g. 300 is stored as 240 and 5 as 15.
    fun setMaxWaitMinutes(value: Int) {
        val clamped = value.coerceIn(MAX_WAIT_RANGE)
        check(prefs.edit().putInt("maxWaitMinutes", clamped).commit())
        _maxWaitMinutes.value = clamped
    }

    /** 方案库里「自定义」那条的地址/模型，没有则为空串。 */
    val customEndpoint: String get() = providers.saved.value.firstOrNull { it.id == "custom" }?.baseUrl ?: ""
    // Returns an empty string both when there is no "custom" entry and when its model is blank.
    val customModel: String get() = providers.saved.value.firstOrNull { it.id == "custom" }?.model ?: ""

    /** 方案库里所有方案。 */
    override val presets: List<LlmPreset> get() = providers.saved.value.map { it.preset() }

    /**
     * 探测端点的模型列表；key 为空时回落到已存密钥（[readKey]）。
     */
    suspend fun fetchModels(endpoint: String, key: String): RemoteModels =
        fetchRemoteModels(endpoint, key.trim().ifBlank { readKey() })

    /** 保存「自定义」那条的地址+模型+密钥（密钥为空时传 null）。 */
    fun saveCustomAll(endpoint: String, model: String, key: String) {
        // Must come before first below, which throws NoSuchElementException if no entry has the id
        // "custom".
        providers.ensureLegacy("custom")
        val custom = providers.saved.value.first { it.id == "custom" }
        // Keeps the entry's template, name and balance fields and replaces only the endpoint,
        // model and key; a blank key is passed as null.
        providers.saveNow(custom.id, custom.templateId, custom.name, endpoint, model,
            key.ifBlank { null }, custom.balanceUrl, custom.balancePath)
    }

    /** 激活方案是否「能用」：有密钥即可；无需密钥的方案须有地址和模型。 */
    private fun usable(): Boolean = providers.selected().run {
        // && binds tighter than ||, so a stored key is enough on its own. Otherwise all three
        // tests must pass, e.g. no key, empty key allowed, address set, blank model gives false.
        hasKey || preset().allowsEmptyKey() && baseUrl.isNotBlank() && model.isNotBlank()
    }
    // Looked up from providers on every read and never cached.
    val preset: LlmPreset get() = providers.selected().preset()
    fun readKey(): String = providers.credentials().second
    /** 按 id 取方案对象和密钥。 */
    fun skillCredentials(id: String?): Pair<LlmPreset, String> = providers.credentials(id)

    // ensureLegacy runs before activate, matching the order in saveCustomAll.
    override fun setPreset(id: String) {
        providers.ensureLegacy(id)
        providers.activate(id)
    }
    override fun saveKey(key: String) = providers.setKey(key)
    // Clearing stores an empty key through setKey instead of a separate removal.
    override fun clearKey() = providers.setKey("")

    /** 发一次极小的 JSON 请求，验证当前方案可用。 */
    override suspend fun test(): Result<String> {
        // Both checks below run before any network call and return a failure instead of throwing.
        val (preset, keyOpt) = skillCredentials(null)
        if (preset.baseUrl.isBlank() || preset.model.isBlank()) {
            return Result.failure(IllegalStateException("请先保存服务地址和模型"))
        }
        // 无需密钥的方案（本地等）没 key 也能测。
        if (keyOpt.isBlank() && !preset.allowsEmptyKey()) {
            return Result.failure(IllegalStateException("还没填写大模型密钥"))
        }
        // CancellationException is caught first and rethrown so cancellation still propagates.
        // LlmException keeps its detail text, and any other Exception becomes a generic message.
        return try {
            val reply = client.chatJson(preset, keyOpt, "只输出 JSON。", "输出 {\"ok\":true,\"reply\":\"用一句不超过十个字的中文打个招呼\"}")
            // 用量记录不随取消中断。
            withContext(NonCancellable) { recordUsage(reply) }
            // Reached only after the reply and its usage record both succeed.
            failover.clear(preset.id) // 探活成功，清掉该方案的失败状态
            // Malformed JSON or a missing "reply" gives an empty sample, so the message ends at
            // the preset name with no suffix.
            val sample = runCatching { JSONObject(reply.content).optString("reply") }.getOrNull() ?: ""
            Result.success("可用（${preset.name}）" + if (sample.isNotBlank()) "：$sample" else "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: LlmException) {
            Result.failure(IllegalStateException(e.detail))
        } catch (e: Exception) {
            Result.failure(IllegalStateException("测试失败，请重试"))
        }
    }

    /**
     * 用 [ModelCheck] 检查当前方案的模型，每次调用的用量都照记。
     */
    override suspend fun check(): Result<List<ModelCheckItem>> {
        val (preset, keyOpt) = skillCredentials(null)
        if (preset.baseUrl.isBlank() || preset.model.isBlank()) {
            return Result.failure(IllegalStateException("请先保存服务地址和模型"))
        }
        if (keyOpt.isBlank() && !preset.allowsEmptyKey()) {
            return Result.failure(IllegalStateException("还没填写大模型密钥"))
        }
        // Failures inside ModelCheck.run are not caught here, so they propagate instead of
        // becoming a Result.failure.
        return Result.success(
            ModelCheck(
                { system, user ->
                    // 已发出的请求，用量照记，不随取消中断。
                    val r = client.chatJson(preset, keyOpt, system, user)
                    withContext(NonCancellable) { recordUsage(r) }
                    r
                },
                { messages, tools ->
                    // 只取用量、不要正文；无论成败都记用量。
                    var pt = 0L; var ct = 0L
                    try {
                        // pt and ct change only through the usage callback. If the stream fails
                        // before reporting usage, zero tokens are recorded.
                        client.streamChat(preset, keyOpt, messages, tools, {}, { p, c -> pt = p; ct = c })
                    } finally {
                        // Runs on success and on failure; after recording, any exception from
                        // streamChat still propagates.
                        withContext(NonCancellable) { recordUsage(LlmReply("", pt, ct)) }
                    }
                },
            ).run(),
        )
    }

    // Both defaults lie inside their ranges, so the first read needs no clamping.
    companion object {
        const val DEFAULT_MAX_WAIT = 30
        const val DEFAULT_PAUSE = 10
        val PAUSE_RANGE = 3..60
        val MAX_WAIT_RANGE = 15..240
    }
}
