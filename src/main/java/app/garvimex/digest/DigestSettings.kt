/*
 * Declares LLM preset selection, key storage and a connection test; the default check turns a
 * successful test into one check item and passes failures through.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.StateFlow

interface DigestSettings {
    val presets: List<LlmPreset>
    val presetId: StateFlow<String>
    val hasKey: StateFlow<Boolean>
    fun setPreset(id: String)
    fun saveKey(key: String)
    fun clearKey()
    suspend fun test(): Result<String>

    /** 设置检测用：把单次 [test] 的结果包装为一条检测项。 */
    suspend fun check(): Result<List<ModelCheckItem>> =
        test().map { listOf(ModelCheckItem("连接与密钥", true, it)) }
}
