/*
 * Destroys the held WebView, if there is one, when the Compose effect is disposed.
 */
package app.garvimex.yuban

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class YuBanWebViewDisposer(
    private val webView: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.destroy()
    }
}
