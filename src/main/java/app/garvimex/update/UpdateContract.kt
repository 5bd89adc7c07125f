/*
 * Shared update settings: an intent extra key, manifest and base URLs, one source mapping each
 * file name onto the base URL, an enabled flag with its disabled message, and a preview state
 * fixed at false.
 */
package app.garvimex.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

const val EXTRA_OPEN_UPDATE = "app.garvimex.open_update"
const val YUBAN_UPDATE_MANIFEST_URL = "https://updates.example:15181/yuban/update.json"
const val YUBAN_UPDATE_BASE_URL = "https://updates.example:15181/yuban/"
val YUBAN_UPDATE_SOURCES = listOf(UpdateSource("yuban", YUBAN_UPDATE_MANIFEST_URL) { _, file -> "$YUBAN_UPDATE_BASE_URL$file" })
const val YUBAN_UPDATE_ENABLED = true
const val YUBAN_UPDATE_DISABLED_MESSAGE = "煜办暂未配置更新源"

internal val NO_PREVIEW: StateFlow<Boolean> = MutableStateFlow(false)
