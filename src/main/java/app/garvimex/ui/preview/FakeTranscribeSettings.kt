/*
 * Holds transcription settings in MutableStateFlows exposed as read-only StateFlows, so anything
 * collecting hasKey, intervalMinutes or wifiOnly sees each setter's change at once. It starts with
 * no key, a 30-minute interval and Wi-Fi only on.
 */
package app.garvimex.ui.preview

import app.garvimex.transcribe.TranscribeSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Preview 用的内存版设置。
 * test() 模拟一次真实调用：1.2 秒延迟后，有 key 就成功、没 key 就失败。
 */
class FakeTranscribeSettings : TranscribeSettings {
    private val _hasKey = MutableStateFlow(false)
    override val hasKey: StateFlow<Boolean> = _hasKey
    private val _interval = MutableStateFlow(30)
    override val intervalMinutes: StateFlow<Int> = _interval
    private val _wifiOnly = MutableStateFlow(true)
    override val wifiOnly: StateFlow<Boolean> = _wifiOnly

    /**
     * The key text is not stored; a blank or whitespace-only key sets hasKey to false.
     */
    override fun saveKey(key: String) { _hasKey.value = key.isNotBlank() }
    override fun clearKey() { _hasKey.value = false }
    /**
     * Stores the value as given, zero or negative included.
     */
    override fun setIntervalMinutes(minutes: Int) { _interval.value = minutes }
    override fun setWifiOnly(value: Boolean) { _wifiOnly.value = value }

    override suspend fun test(): Result<String> {
        kotlinx.coroutines.delay(1200)
        // The key state is read after the delay, so a key saved or cleared during the wait decides
        // the result.
        return if (_hasKey.value) {
            Result.success("可用，识别出：今天天气不错。")
        } else {
            Result.failure(IllegalStateException("还没填写转写密钥"))
        }
    }
}
