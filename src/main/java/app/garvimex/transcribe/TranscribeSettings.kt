/*
 * A settings contract read by the scheduler and the worker: key presence, interval and the
 * WiFi-only flag as StateFlows, plus setters and a test.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.flow.StateFlow

interface TranscribeSettings {
    val hasKey: StateFlow<Boolean>
    val intervalMinutes: StateFlow<Int>
    val wifiOnly: StateFlow<Boolean>

    /** 转写是否可以开工；默认等同于已存钥匙，实现可覆写。 */
    val ready: StateFlow<Boolean> get() = hasKey

    fun saveKey(key: String)
    fun clearKey()
    fun setIntervalMinutes(minutes: Int)
    fun setWifiOnly(value: Boolean)
    suspend fun test(): Result<String>
}
