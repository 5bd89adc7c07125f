/*
 * Holds the web page to show as Compose state. open ignores anything YuBanLinks.isWeb rejects,
 * which leaves the previous request unchanged. It resolves the trimmed URL and falls back to the
 * trimmed URL if the resolver throws. A blank title becomes null. close clears the request.
 */
package app.garvimex.yuban

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class YuBanWebState(private val resolver: (String) -> String = { it }) {
    var request by mutableStateOf<WebPageRequest?>(null)
        private set

    fun open(url: String, title: String? = null) {
        val clean = url.trim()
        if (!YuBanLinks.isWeb(clean)) return
        val resolved = runCatching { resolver(clean) }.getOrElse { clean }
        request = WebPageRequest(
            url = resolved,
            title = title?.trim()?.takeUnless { it.isBlank() }
        )
    }

    fun close() {
        request = null
    }
}
