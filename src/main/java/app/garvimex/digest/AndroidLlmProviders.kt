package app.garvimex.digest

import app.garvimex.transcribe.EndpointKind
import app.garvimex.transcribe.OpenAiEndpoint
import org.json.JSONObject

/**
 * Maps a JSON null to Kotlin null instead of reading it as a string.
 */
internal fun JSONObject.nullString(key: String): String? = if (isNull(key)) null else getString(key)

fun SavedProvider.preset(): LlmPreset = LlmInputBudget.bind(
    LlmPreset(id = id, name = name, baseUrl = baseUrl, model = model),
    templateId = templateId,
)

/**
 * Custom presets and local HTTP endpoints may run without an API key.
 */
fun LlmPreset.allowsEmptyKey(): Boolean = id == "custom" || OpenAiEndpoint.kind(baseUrl) == EndpointKind.LocalHttp

/** The same check in parameter form, as most callers write it. */
@JvmName("allowsEmptyKeyOf")
fun allowsEmptyKey(preset: LlmPreset): Boolean = preset.allowsEmptyKey()
