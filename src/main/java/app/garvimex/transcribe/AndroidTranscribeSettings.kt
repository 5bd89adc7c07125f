package app.garvimex.transcribe

import android.content.Context
import android.content.SharedPreferences
import app.garvimex.transcribe.local.LocalAsrLanguage
import app.garvimex.transcribe.local.LocalBackend
import app.garvimex.transcribe.local.LocalModels
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 转写设置，存在 "transcribe" 偏好里（备份只带走其中的热词，密钥不出手机）：来源（豆包 / 本地 /
 * 自定义端点）、各来源的密钥、自定义端点的地址、模型、地址格式与提示词开关、转写间隔、实时模式、
 * 只在 WiFi 下转写，以及本地模型的后端和语言。本地模型的下载进度在 "local-asr" 偏好里。
 */
class AndroidTranscribeSettings(private val context: Context) : TranscribeSettings {
    private val prefs: SharedPreferences = context.getSharedPreferences("transcribe", Context.MODE_PRIVATE)
    private val local: SharedPreferences = context.getSharedPreferences("local-asr", Context.MODE_PRIVATE)

    private val _source = MutableStateFlow(
        runCatching { TranscribeSource.valueOf(prefs.getString("source", null)!!) }.getOrDefault(TranscribeSource.Doubao),
    )
    val source: StateFlow<TranscribeSource> = _source.asStateFlow()
    private val _interval = MutableStateFlow(prefs.getInt("interval", 30).coerceIn(MIN_INTERVAL, MAX_INTERVAL))
    override val intervalMinutes: StateFlow<Int> = _interval.asStateFlow()
    private val _wifiOnly = MutableStateFlow(prefs.getBoolean("wifiOnly", true))
    override val wifiOnly: StateFlow<Boolean> = _wifiOnly.asStateFlow()
    private val _realtime = MutableStateFlow(prefs.getBoolean("realtime", false))
    /** 实时模式：片段一存好就转写，周期任务只作兜底。 */
    val realtime: StateFlow<Boolean> = _realtime.asStateFlow()
    private val _customPrompt = MutableStateFlow(prefs.getBoolean("customPrompt", false))
    /** 完整地址模式下是否也带热词提示词；自动匹配路径时总是带。 */
    val customPrompt: StateFlow<Boolean> = _customPrompt.asStateFlow()
    private val _backend = MutableStateFlow(
        runCatching { LocalBackend.valueOf(prefs.getString("backend", null)!!) }.getOrDefault(LocalBackend.Cpu),
    )
    val backend: StateFlow<LocalBackend> = _backend.asStateFlow()
    private val _language = MutableStateFlow(LocalAsrLanguage.fromCode(prefs.getString("language", "auto")!!))
    val language: StateFlow<LocalAsrLanguage> = _language.asStateFlow()
    private val _hasKey = MutableStateFlow(false)
    override val hasKey: StateFlow<Boolean> = _hasKey.asStateFlow()
    private val _ready = MutableStateFlow(false)
    override val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _modelRevision = MutableStateFlow(0)
    /** 本地模型下载状态每变一次加一，界面据此重新检查模型是否就绪。 */
    val modelRevision: StateFlow<Int> = _modelRevision.asStateFlow()

    /** 本地识别当前在用什么、进行到哪里。 */
    @Volatile var localStatus: String = ""

    /** 用给定密钥转写内置的测试录音；由应用启动时接上。 */
    var testKey: suspend (String) -> Result<String> = { Result.failure(IllegalStateException("转写尚未就绪")) }

    /** 影响调度的设置变了之后调用。 */
    var onChanged: () -> Unit = {}

    // ModelDownloadWork writes each download step under "download-<Backend>", so every change there
    // may mean a model became ready. The field keeps the listener reachable.
    private val downloads = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key?.startsWith("download-") == true) {
            _modelRevision.value++
            refresh()
        }
    }

    init {
        local.registerOnSharedPreferenceChangeListener(downloads)
        refresh()
    }

    val customEndpoint: String get() = prefs.getString("customEndpoint", "")!!
    val customModel: String get() = prefs.getString("customModel", "")!!
    val customEndpointMode: CustomEndpointMode
        get() = runCatching { CustomEndpointMode.valueOf(prefs.getString("customEndpointMode", null)!!) }
            .getOrDefault(CustomEndpointMode.Auto)

    /** The stored key of [source]; the local model needs none. */
    fun credential(source: TranscribeSource = this.source.value): String = when (source) {
        TranscribeSource.Doubao -> prefs.getString("doubaoKey", "")!!
        TranscribeSource.Custom -> prefs.getString("customKey", "")!!
        TranscribeSource.Local -> ""
    }

    /** The key the queue sends with each segment: that of the current source. */
    fun config(): String = credential()

    /**
     * Whether [source] can transcribe now: Doubao needs its key, a custom endpoint a valid address
     * and a model (a local server may take no key), the local model a verified CPU model, or the
     * NPU model where the NPU is supported.
     */
    fun ready(source: TranscribeSource): Boolean = when (source) {
        TranscribeSource.Doubao -> credential(source).isNotBlank()
        TranscribeSource.Custom -> customModel.isNotBlank() &&
            runCatching { transcriptionEndpoints(customEndpoint, customEndpointMode).isNotEmpty() }.getOrDefault(false)
        TranscribeSource.Local -> modelReady(LocalBackend.Cpu) ||
            (LocalModels.npuSupported() && modelReady(LocalBackend.Npu))
    }

    fun modelReady(backend: LocalBackend): Boolean = LocalModels.ready(context, LocalModels.spec(backend))

    /** Queues the download of the local model for [backend]. */
    fun download(backend: LocalBackend) = LocalModels.enqueue(context, backend)

    private fun refresh() {
        _hasKey.value = credential().isNotBlank()
        _ready.value = ready(_source.value)
    }

    private fun changed() {
        refresh()
        onChanged()
    }

    fun setSource(source: TranscribeSource) {
        prefs.edit().putString("source", source.name).apply()
        _source.value = source
        changed()
    }

    /** Saves the key of the current source; a blank key keeps the stored one. */
    override fun saveKey(key: String) {
        if (key.isBlank()) return
        prefs.edit().putString(if (source.value == TranscribeSource.Custom) "customKey" else "doubaoKey", key.trim()).apply()
        changed()
    }

    override fun clearKey() {
        prefs.edit().remove(if (source.value == TranscribeSource.Custom) "customKey" else "doubaoKey").apply()
        changed()
    }

    override fun setIntervalMinutes(minutes: Int) {
        val value = minutes.coerceIn(MIN_INTERVAL, MAX_INTERVAL)
        prefs.edit().putInt("interval", value).apply()
        _interval.value = value
        changed()
    }

    override fun setWifiOnly(value: Boolean) {
        prefs.edit().putBoolean("wifiOnly", value).apply()
        _wifiOnly.value = value
        changed()
    }

    fun setRealtime(value: Boolean) {
        prefs.edit().putBoolean("realtime", value).apply()
        _realtime.value = value
        changed()
    }

    fun setBackend(backend: LocalBackend) {
        prefs.edit().putString("backend", backend.name).apply()
        _backend.value = backend
        changed()
    }

    fun setLanguage(language: LocalAsrLanguage) {
        prefs.edit().putString("language", language.code).apply()
        _language.value = language
    }

    fun setCustomPrompt(value: Boolean) {
        prefs.edit().putBoolean("customPrompt", value).apply()
        _customPrompt.value = value
    }

    /**
     * Saves the custom endpoint. The address is checked the way [mode] will use it and throws
     * IllegalArgumentException with a message for the form; a blank key keeps the stored one.
     */
    fun saveCustomAll(endpoint: String, model: String, key: String, mode: CustomEndpointMode = CustomEndpointMode.Auto) {
        val address = when (mode) {
            CustomEndpointMode.Full -> fullEndpoint(endpoint)
            CustomEndpointMode.Auto -> endpoint.trim().also { OpenAiEndpoint.bases(it) }
        }
        require(model.isNotBlank()) { "请填写模型名称" }
        prefs.edit()
            .putString("customEndpoint", address)
            .putString("customModel", model.trim())
            .putString("customEndpointMode", mode.name)
            .apply { if (key.isNotBlank()) putString("customKey", key.trim()) }
            .apply()
        changed()
    }

    /** Lists the endpoint's models; a blank key uses the stored custom key. */
    suspend fun fetchModels(endpoint: String, key: String): RemoteModels =
        fetchRemoteModels(endpoint, key.ifBlank { credential(TranscribeSource.Custom) })

    /** The recorded NPU verdict for [check] (see [LocalModels.npuCheckKey]); null when not yet tried. */
    fun npuCheck(check: String): Boolean? =
        if (local.getString("npu-check", null) == check) local.getBoolean("npu-passed", false) else null

    fun recordNpuCheck(check: String, passed: Boolean) {
        local.edit().putString("npu-check", check).putBoolean("npu-passed", passed).apply()
    }

    /** Tests the stored key of the current source with the bundled clip. */
    override suspend fun test(): Result<String> = testKey(credential())
}
