/*
 * Keeps digest settings in memory: two fixed presets, a selected preset id and a has-key flag,
 * each exposed as a StateFlow and changed only by the setters. No key text is ever kept, and test
 * always succeeds after a short wait.
 */
package app.garvimex.ui.preview

import app.garvimex.digest.DigestSettings
import app.garvimex.digest.LlmPreset
import kotlin.Result
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Preview：内置两个预设；presetId / hasKey 在内存里改，演示选预设 / 存/清 Key 的交互。 */
class FakeDigestSettings : DigestSettings {

    override val presets = listOf(
        LlmPreset("deepseek", "DeepSeek Flash", "https://api.deepseek.com", "deepseek-flash"),
        LlmPreset(
            "doubao",
            "豆包 Seed 2.1 Lite",
            "https://ark.cn-beijing.volces.com/api/v3",
            "doubao-seed-2-1-lite-260915",
        ),
    )

    private val _preset = MutableStateFlow("deepseek")
    override val presetId: StateFlow<String> = _preset
    /**
     * Starts as true, so the UI opens in the saved-key state.
     */
    private val _hasKey = MutableStateFlow(true) // 假装已存过 Key
    override val hasKey: StateFlow<Boolean> = _hasKey

    /**
     * Any id is accepted, even one that is not among the presets.
     */
    override fun setPreset(id: String) {
        _preset.value = id
    }

    /**
     * The key argument is dropped; only the flag changes.
     */
    override fun saveKey(key: String) {
        _hasKey.value = true
    }

    override fun clearKey() {
        _hasKey.value = false
    }

    /**
     * Ignores the selected preset and hasKey and always returns the same success text.
     */
    override suspend fun test(): Result<String> {
        delay(800)
        return Result.success("可用（DeepSeek Flash）：你好呀")
    }
}
