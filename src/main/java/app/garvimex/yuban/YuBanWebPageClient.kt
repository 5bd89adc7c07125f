/*
 * A WebViewClient that copies page lifecycle events into Compose states and routes each navigation
 * by its URL scheme. A page start marks loading and clears the failure. A commit or finish marks
 * the first page as shown. Errors on the main frame set a message and stop loading. HTTP auth
 * challenges are answered with OpenCodeProxy credentials for the host, or cancelled if there are
 * none.
 */
package app.garvimex.yuban

import android.content.Context
import android.graphics.Bitmap
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class YuBanWebPageClient(
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<String?>,
    private val currentUrl: MutableState<String>,
    private val firstPageShown: MutableState<Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleUrl(request.url.toString())
    }

    /**
     * This is the older String overload, which the platform calls on earlier API levels. It
     * applies the same routing.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUrl(url)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        val settings = OpenCodeProxySettings(context)
        val credentials = OpenCodeProxy.authFor(host, settings)
        // The pair is passed as username then password.
        if (credentials != null) handler.proceed(credentials.first, credentials.second)
        else handler.cancel()
    }

    // http/https 留在页内；本地与脚本类 scheme 直接拦下；其他 scheme 交给外部应用
    private fun handleUrl(raw: String): Boolean {
        val url = raw.trim()
        // A URL with no colon yields an empty scheme, so it falls to the else branch and is opened
        // externally. For example, "mailto:a" gives "mailto", which is also opened externally.
        return when (url.substringBefore(':', "").lowercase()) {
            "http", "https" -> false
            "file", "content", "blob", "data", "javascript" -> true
            else -> {
                openExternally(context, url)
                true
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loading.value = true
        failed.value = null
        currentUrl.value = url
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        firstPageShown.value = true
    }

    override fun onPageFinished(view: WebView, url: String) {
        loading.value = false
        // The flag is also set here, so it becomes true even if onPageCommitVisible was not
        // delivered.
        firstPageShown.value = true
        currentUrl.value = url
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources such as images are ignored, so they never mark the page as
        // failed.
        if (request.isForMainFrame) {
            failed.value = "网页打不开（${error.description}）"
            loading.value = false
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            failed.value = "网页打不开（HTTP ${errorResponse.statusCode}）"
            loading.value = false
        }
    }
}
