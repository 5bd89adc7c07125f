/*
 * Manages the saved LLM providers. Their metadata is a JSON array in shared preferences, while API
 * keys live in a ProviderKeys store and only their presence is mirrored as hasKey. Bundled
 * templates are parsed from assets at construction, and legacy digest settings are migrated once
 * when no list is stored. Each mutation runs under guard: it validates, commits metadata, touches
 * the key store, then publishes new flow values and notifies listeners. test and models reuse the
 * same validation and key lookup to probe an endpoint without saving.
 */
package app.garvimex.digest

import android.content.Context
import app.garvimex.skills.SkillFiles
import app.garvimex.transcribe.EndpointKind
import app.garvimex.transcribe.OpenAiEndpoint
import app.garvimex.transcribe.fetchRemoteModels
import app.garvimex.usage.LlmBalanceChecker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is absent or holds JSON null; otherwise returns the string value.
 */
internal fun JSONObject.nullString(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * The template id chooses the input budget bound to the preset.
 */
fun SavedProvider.preset(): LlmPreset = LlmInputBudget.bind(
    LlmPreset(id = id, name = name, baseUrl = baseUrl, model = model),
    templateId = templateId,
)

/**
 * The key may be empty for the custom row or for an endpoint that OpenAiEndpoint classifies as
 * local HTTP.
 */
fun LlmPreset.allowsEmptyKey(): Boolean = id == "custom" || OpenAiEndpoint.kind(baseUrl) == EndpointKind.LocalHttp

/** The same check in parameter form, as most callers write it. */
@JvmName("allowsEmptyKeyOf")
fun allowsEmptyKey(preset: LlmPreset): Boolean = preset.allowsEmptyKey()

/**
 * Saved LLM providers, kept as JSON in shared preferences with their keys in [ProviderKeys].
 * When saving or deleting, metadata is committed with `commit()` before the key is written or
 * removed, and the committed state is published even if the key operation then fails.
 */
class AndroidLlmProviders internal constructor(
    context: Context,
    private val client: LlmClient,
    private val keys: ProviderKeys,
    private val recordUsage: suspend (LlmReply) -> Unit = {},
) : LlmProviders {
    constructor(
        context: Context,
        client: LlmClient,
        recordUsage: suspend (LlmReply) -> Unit = {},
    ) : this(context, client, EncryptedProviderKeys(context), recordUsage)

    // Lock taken by the mutating methods and by the key lookups, so the list, the active id and
    // the listeners change together.
    internal val guard = Any()
    private val prefs = context.getSharedPreferences("llm-providers", Context.MODE_PRIVATE)
    // LlmInputBudget.configure receives the raw asset text before parsing, and a template file
    // that fails parsing makes construction fail.
    override val templates = context.assets.open("llm-providers.json")
        .bufferedReader()
        .use { it.readText() }
        .also(LlmInputBudget::configure)
        .let { parseTemplates(it) }
    /** Notified with the changed provider id (or null) after every publish. */
    private val listeners = mutableListOf<(String?) -> Unit>()
    var beforeDelete: (String) -> Unit = { id -> SkillFiles(context).resetProviders(setOf(id)) }

    // Migration has to run before _saved below is initialised, because that line requires a stored
    // list.
    init { if (!prefs.contains("saved")) migrate(context) }
    // Construction fails if the stored list is empty or contains duplicate ids.
    private val _saved = MutableStateFlow(decode(requireNotNull(prefs.getString("saved", null))).also { list -> require(list.isNotEmpty() && list.map { it.id }.distinct().size == list.size) { "" } })
    // A stored active id that matches no row falls back to the first row.
    private val _activeId = MutableStateFlow(prefs.getString("activeId", null)?.takeIf { id -> _saved.value.any { it.id == id } } ?: _saved.value.first().id)
    override val saved = _saved.asStateFlow()
    override val activeId = _activeId.asStateFlow()
    /** Called with the provider id after a saved provider passes a connectivity test. */
    internal var onTestSuccess: (String) -> Unit = {}

    private fun migrate(context: Context) {
        val digest = context.getSharedPreferences("digest", Context.MODE_PRIVATE)
        val balanceStore = context.getSharedPreferences("llm-balance", Context.MODE_PRIVATE)
        val activePreset = digest.getString("preset", "deepseek") ?: "deepseek"
        val deepSeek = templates.first { it.id == "deepseek" }
        // The migrated rows are saved with the old active preset if it is among them, else with
        // the first row. The placeholder flag is set only when the result is a single keyless
        // DeepSeek row.
        buildList {
            if (keys.has("deepseek")) add(saved(deepSeek, "deepseek", keys.has("deepseek")))
            val endpoint = digest.getString("customEndpoint", "") ?: ""
            val model = digest.getString("customModel", "") ?: ""
            // A custom row is carried over when any of endpoint, model or key was set.
            if (endpoint.isNotBlank() || model.isNotBlank() || keys.has("custom")) {
                val balanceUrl = balanceStore.getString("customUrl", "") ?: ""
                val balancePath = balanceStore.getString("customPath", "") ?: ""
                // Use the suggested DeepSeek balance only when no balance was configured.
                val known = LlmBalanceChecker.suggest(endpoint)
                    ?.takeIf { balanceUrl.isBlank() && balancePath.isBlank() && LlmBalanceChecker.isDeepSeek(endpoint) }
                add(SavedProvider("custom", null, "", endpoint, model, keys.has("custom"),
                    balanceUrl.ifBlank { known?.first.orEmpty() }, balancePath.ifBlank { known?.second.orEmpty() }))
            }
            if (activePreset == "doubao") add(saved(templates.first { it.id == "" }, "doubao", keys.has("doubao")))
            // The list is never left empty. If it has no rows, or if deepseek was active but has
            // no row yet, a DeepSeek row is appended.
            if (isEmpty() || (activePreset == "deepseek" && none { it.id == activePreset })) add(saved(deepSeek, "deepseek", keys.has("deepseek")))
        }.let { initial -> persist(initial, initial.firstOrNull { it.id == activePreset }?.id ?: initial.first().id, initial.size == 1 && initial.first().id == "deepseek" && !initial.first().hasKey) }
    }

    private fun saved(template: ProviderTemplate, id: String, hasKey: Boolean) = SavedProvider(id, template.id, template.name, template.baseUrl, template.models.first(), hasKey, template.balance?.url.orEmpty(), template.balance?.path.orEmpty())
    // hasKey is read from the key store, not from the JSON, and missing balance fields decode as
    // empty strings.
    private fun decode(text: String) = JSONArray(text).let { array -> List(array.length()) { index -> array.getJSONObject(index).let { row -> val id = row.getString(""); SavedProvider(id, row.nullString("templateId"), row.getString("name"), row.getString("baseUrl"), row.getString("model"), keys.has(id), row.optString("balanceUrl"), row.optString("balancePath")) } } }
    // The list, the active id and the placeholder flag go in one commit. If it fails, check throws
    // and nothing is published. Placeholder keeps its stored value unless a caller passes one.
    private fun persist(items: List<SavedProvider>, active: String, placeholder: Boolean = prefs.getBoolean("placeholder", false)) {
        check(prefs.edit().putString("saved", JSONArray(items.map { s -> JSONObject().put("", s.id).put("templateId", s.templateId ?: JSONObject.NULL).put("name", s.name).put("baseUrl", s.baseUrl).put("model", s.model).put("balanceUrl", s.balanceUrl).put("balancePath", s.balancePath) }).toString()).putString("activeId", active).putBoolean("placeholder", placeholder).commit()) { "" }
    }
    internal fun listen(listener: (String?) -> Unit) = synchronized(guard) { listeners += listener }
    // hasKey is re-read for every row, so the flow reflects the key write that just ran. Listeners
    // run on the calling thread while guard is held.
    private fun publish(items: List<SavedProvider>, active: String, changed: String?) { _saved.value = items.map { it.copy(hasKey = keys.has(it.id)) }; _activeId.value = active; listeners.forEach { it(changed) } }
    // Relies on the active id naming a saved row; first throws otherwise.
    internal fun selected(): SavedProvider = synchronized(guard) { saved.value.first { it.id == activeId.value } }
    // A null or unknown id falls back to the active provider.
    internal fun credentials(id: String? = null): Pair<LlmPreset, String> = synchronized(guard) { (saved.value.firstOrNull { it.id == id } ?: selected()).let { it.preset() to readKey(it.id) } }
    // A missing key and a failed read both yield an empty string.
    internal fun readKey(id: String): String = synchronized(guard) { try { keys.read(id) ?: "" } catch (e: Exception) { "" } }

    override suspend fun save(id: String?, templateId: String?, name: String, baseUrl: String, model: String, key: String?, balanceUrl: String, balancePath: String): String =
        saveNow(id, templateId, name, baseUrl, model, key, balanceUrl, balancePath)

    // A null key leaves the stored key untouched. A key that is empty after trimming removes the
    // stored key, and anything else replaces it.
    internal fun saveNow(id: String?, templateId: String?, name: String, baseUrl: String, model: String, key: String?, balanceUrl: String, balancePath: String): String = synchronized(guard) {
        require(id == null || saved.value.any { it.id == id }) { "" }
        require(templateId == null || templates.any { it.id == templateId }) { "服务商模板不存在" }
        require(name.isNotBlank() && model.isNotBlank()) { "请填写名称和模型" }
        validateBase(baseUrl)
        validateBalance(balanceUrl, balancePath)
        val trimmedKey = key?.trim()
        validateKey(trimmedKey)
        val resolvedId = id ?: UUID.randomUUID().toString()
        val row = SavedProvider(resolvedId, templateId, name.trim(), baseUrl.trim().trimEnd(*charArrayOf()), model.trim(), keys.has(resolvedId), balanceUrl.trim(), balancePath.trim())
        // Editing keeps the row in its position; a new row goes to the end.
        val updated = saved.value.filterNot { it.id == resolvedId }.let { kept -> val index = saved.value.indexOfFirst { it.id == resolvedId }; kept.toMutableList().also { list -> if (index < 0) list += row else list.add(index, row) } }
        // While the placeholder flag is set, the saved row becomes active, and the same commit
        // clears the flag.
        val activeAfter = if (saved.value.isEmpty() || prefs.getBoolean("placeholder", false)) resolvedId else activeId.value
        persist(updated, activeAfter, placeholder = false)
        try {
            trimmedKey?.let { value -> if (value.isEmpty()) keys.remove(resolvedId) else keys.write(resolvedId, value) }
        } finally {
            publish(updated, activeAfter, resolvedId)
        }
        resolvedId
    }

    override fun move(id: String, toIndex: Int): Unit = synchronized(guard) {
        val moved = saved.value.toMutableList().apply {
            val index = indexOfFirst { it.id == id }
            require(index >= 0) { "服务商不存在" }
            // lastIndex is read before removeAt. With three rows, a toIndex of 10 coerces to 2,
            // which is the end of the list once the moved row has been taken out.
            add(toIndex.coerceIn(0, lastIndex), removeAt(index))
        }
        persist(moved, activeId.value)
        publish(moved, activeId.value, null)
    }

    override fun activate(id: String): Unit = synchronized(guard) {
        require(saved.value.any { it.id == id }) { "服务商不存在" }
        // Activating the current provider writes nothing and notifies nobody.
        if (id != activeId.value) { persist(saved.value, id); publish(saved.value, id, null) }
    }

    override fun delete(id: String): Unit = synchronized(guard) {
        // An unknown id is a silent no-op.
        require(id != activeId.value) { "不能删除当前服务商，请先切换" }
        if (saved.value.any { it.id == id }) {
            // If beforeDelete throws, the row and its key are left intact.
            beforeDelete(id)
            val updated = saved.value.filterNot { it.id == id }
            persist(updated, activeId.value)
            try { keys.remove(id) } finally { publish(updated, activeId.value, id) }
        }
    }

    /** Saves the active provider's key; an empty string removes it. */
    internal fun setKey(key: String): Unit = synchronized(guard) {
        val value = key.trim(); validateKey(value)
        val id = activeId.value
        if (value.isEmpty()) keys.remove(id) else keys.write(id, value)
        // Clearing the placeholder flag stops saveNow from switching the active provider to the
        // row it saves.
        check(prefs.edit().putBoolean("placeholder", false).commit()); publish(saved.value, id, id)
    }

    /** Commits the active provider's balance metadata apart from key material. */
    internal fun setBalance(url: String, path: String): Unit = synchronized(guard) {
        validateBalance(url, path)
        val id = activeId.value
        // Only the active row changes. A blank url and path together clear its balance settings.
        val updated = saved.value.map { if (it.id == id) it.copy(balanceUrl = url.trim(), balancePath = path.trim()) else it }
        persist(updated, id)
        publish(updated, id, id)
    }

    /** Re-adds the legacy "custom" or "deepseek" row when it is missing; other ids are ignored. */
    internal fun ensureLegacy(id: String): Unit = synchronized(guard) {
        if (saved.value.none { it.id == id }) {
            val template = when (id) {
                "custom" -> SavedProvider(id, null, "", "", "", keys.has(id))
                "deepseek" -> saved(templates.first { it.id == id }, id, keys.has(id))
                else -> null
            }
            // The re-added row goes to the end of the list, and the active provider is unchanged.
            template?.let { healed -> (saved.value + healed).also { persist(it, activeId.value); publish(it, activeId.value, id) } }
        }
    }

    private fun draftKey(id: String?, key: String?) = synchronized(guard) {
        when {
            // An explicit key is trimmed and validated, and it may be empty. Otherwise a saved id
            // uses its stored key, and an id that has since been deleted is an error.
            key != null -> key.trim().also { validateKey(it) }
            id != null -> { if (saved.value.none { it.id == id }) throw IllegalArgumentException("服务商已删除"); readKey(id) }
            else -> ""
        }
    }

    /** Tests saved values by reference, otherwise only settings-supplied draft material. No save occurs. */
    override suspend fun test(id: String?, baseUrl: String, model: String, key: String?): Result<String> = try {
        validateBase(baseUrl); require(model.isNotBlank()) { "" }
        // A draft without an id is named draft, so it may skip the key only through a local HTTP
        // endpoint.
        val preset = LlmPreset(id ?: "draft", "", baseUrl.trim(), model.trim()); val apiKey = draftKey(id, key); require(apiKey.isNotBlank() || allowsEmptyKey(preset)) { "还没填写大模型密钥" }
        val reply = client.chatJson(preset, apiKey, "", """输出 {"ok":true,"reply":"你好"}""")
        // Usage is recorded even if the caller is cancelled after the reply arrives.
        withContext(NonCancellable) { recordUsage(reply) }
        id?.let(onTestSuccess)
        Result.success("")
    } catch (e: CancellationException) {
        throw e
    } catch (e: LlmException) {
        Result.failure(IllegalStateException(e.detail))
    } catch (e: Exception) {
        Result.failure(IllegalStateException("测试失败，请检查地址、模型和密钥"))
    }

    override suspend fun models(id: String?, baseUrl: String, key: String?): List<String> =
        try { validateBase(baseUrl); fetchRemoteModels(baseUrl, draftKey(id, key)).ids } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    companion object {
        private fun validateBase(base: String) {
            // Curly braces mark a template placeholder that has not been replaced.
            // OpenAiEndpoint.bases is called only for its checks, and its result is discarded.
            require('{' !in base && '}' !in base) { "请先将服务地址中的占位内容替换为自己的业务空间 ID" }
            OpenAiEndpoint.bases(base)
        }

        /**
         * A null key passes. Otherwise every character must be visible ASCII, codes 33 to 126, so
         * spaces and non-ASCII text fail; an empty string passes.
         */
        private fun validateKey(key: String?) = key?.all { it.code in 33..126 }?.let { require(it) { "密钥格式不正确" } }
        /**
         * The balance url and path must be set together or left blank together, and a set url goes
         * through the same base check.
         */
        private fun validateBalance(url: String, path: String) { require(url.isBlank() == path.isBlank()) { "余额地址和字段路径需一起填写或留空" }; if (url.isNotBlank()) validateBase(url); if (path.isNotBlank()) path.trim().split(*charArrayOf()).forEach { require(it.isNotBlank()) { "" } } }

        /** Parses the bundled provider templates; ids must be unique and every template needs a model. */
        internal fun parseTemplates(text: String) = JSONArray(text).let { array -> List(array.length()) { array.getJSONObject(it).let { row -> val models = row.getJSONArray("models"); ProviderTemplate(row.getString(""), row.getString("name"), row.getString("baseUrl"), List(models.length()) { index -> models.getString(index) }, row.optJSONObject("balance")?.let { balance -> BalanceTemplate(balance.getString("url"), balance.getString("path")) }, row.nullString("keyUrl"), row.nullString("note")) } }.also { parsed -> require(parsed.isNotEmpty() && parsed.map { it.id }.distinct().size == parsed.size && parsed.all { it.models.isNotEmpty() }) } }
    }
}
