/*
 * Shows a web page in a full-screen dialog that slides up as a sheet, with a title bar, a load
 * progress bar, placeholder lines, an error pane and a left-edge swipe for going back.
 * rememberYuBanWebState builds the state and, when proxy settings are given, adds a lambda that
 * maps each URL through OpenCodeProxy. YuBanWebHost composes only while state.request is set. It
 * owns the slide animation and the close sequence, and it destroys the WebView. WebPageSheet
 * builds one WebView per URL and passes it up through onWebView, so the host's back handling can
 * use its history. The sheet hands its loading, error, current-URL and page-shown MutableState
 * objects to YuBanWebPageClient; that client writes them and the sheet reads them back to choose
 * what to draw.
 */
package app.garvimex.yuban

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The default is null, so a reader outside any provider gets null and must handle that case.
 */
val LocalYuBanWeb = staticCompositionLocalOf<YuBanWebState?> { null }

@Composable
fun rememberYuBanWebState(settings: OpenCodeProxySettings? = null): YuBanWebState {
    val scope = rememberCoroutineScope()
    // Keyed on settings, so a different settings object yields a new state; with null settings the
    // state gets no URL mapper.
    return remember(settings) {
        if (settings == null) {
            YuBanWebState()
        } else {
            YuBanWebState { url ->
                // Auto measures its proxies again when the pick is missing or stale; this page takes the current pick.
                if (settings.mode == OpenCodeMode.Auto && OpenCodeProxy.isOpenCodeUrl(url) &&
                    (settings.bestId == null || System.currentTimeMillis() - settings.bestAt > BEST_STALE_MS)
                ) scope.launch { OpenCodeProxy.refreshBest(settings) }
                // The refresh above is launched, not awaited, so it cannot change the value this
                // call returns.
                OpenCodeProxy.resolve(url, settings)
            }
        }
    }
}

/**
 * 30 × 60,000 = 1,800,000 ms. A pick made 40 minutes ago (2,400,000 ms) counts as stale and
 * triggers a refresh; one made 10 minutes ago does not.
 */
private const val BEST_STALE_MS = 30 * 60_000L

/**
 * Returns true only when some activity was started. Blank input, a URI that cannot be parsed, or a
 * failed start with no usable fallback all return false.
 */
fun openExternally(context: Context, url: String): Boolean {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return false
    // An intent: URI is parsed as a full Intent, which keeps its extras, package and component;
    // any other string becomes a plain ACTION_VIEW on the parsed Uri.
    val intent = if (trimmed.startsWith("intent:", ignoreCase = true)) {
        runCatching { Intent.parseUri(trimmed, Intent.URI_INTENT_SCHEME) }.getOrNull()
    } else {
        runCatching { Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)) }.getOrNull()
    } ?: return false
    // NEW_TASK lets startActivity work when the context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val opened = runCatching {
        context.startActivity(intent)
        true
    }
    // On success the wrapped value is true; on failure the code falls through to the fallback.
    if (opened.isSuccess) return opened.getOrDefault(false)
    // Only an intent parsed from an intent: URI can carry this extra. A plain VIEW intent built
    // above has no extras, so its failure ends here with false.
    val fallback = intent.getStringExtra("browser_fallback_url")?.takeIf { it.isNotBlank() } ?: return false
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}

/**
 * Shows a toast when no activity could take the URL.
 */
private fun openInBrowser(context: Context, url: String) {
    if (!openExternally(context, url)) context.toast("没有可用的浏览器")
}

@Composable
fun YuBanWebHost(state: YuBanWebState) {
    // Nothing is composed, and no dialog is shown, while there is no request.
    val request = state.request ?: return
    val scope = rememberCoroutineScope()
    val url = request.url
    // These three values are keyed on the URL, so opening a new URL resets the animation flags and
    // forgets the old WebView.
    var visible by remember(url) { mutableStateOf(false) }
    var closing by remember(url) { mutableStateOf(false) }
    var webView by remember(url) { mutableStateOf<WebView?>(null) }

    // visible starts false and flips after the first composition, so AnimatedVisibility sees false
    // become true and plays the enter slide.
    LaunchedEffect(url) { visible = true }
    // The closing flag makes repeated taps or back presses start only one close. The 230 ms wait
    // lets the 220 ms exit slide finish before state.close() runs.
    fun dismiss() {
        if (closing) return
        closing = true
        visible = false
        scope.launch {
            delay(230)
            state.close()
        }
    }
    // Steps back through the WebView's own history first and closes the sheet only when no earlier
    // page exists.
    fun goBack() {
        val view = webView
        if (view?.canGoBack() == true) view.goBack() else dismiss()
    }

    // Outside clicks are off, so only a back press reaches onDismissRequest, and it is routed to
    // goBack. With decorFitsSystemWindows off, the content draws under the system bars, which is
    // why the sheet pads itself for the status and navigation bars.
    Dialog(
        onDismissRequest = ::goBack,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Draws a 32% black scrim behind the sheet.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))) {
            // The slide offset lambda returns the full height, so the sheet enters from, and
            // leaves toward, the bottom edge.
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(tween(260)) { it },
                exit = slideOutVertically(tween(220)) { it }
            ) {
                WebPageSheet(
                    request = request,
                    onWebView = { webView = it },
                    onBack = ::goBack,
                    onClose = ::dismiss
                )
            }
        }
    }

    // Runs when the URL changes or the host leaves composition. It reads the current webView at
    // that moment, destroys it and clears the reference, so goBack cannot reach a dead view.
    DisposableEffect(url) {
        onDispose {
            webView?.destroy()
            webView = null
        }
    }
}

/**
 * The MutableState objects below are kept as objects, not only as delegates, because
 * YuBanWebPageClient receives and writes them directly.
 */
@Composable
private fun WebPageSheet(
    request: WebPageRequest,
    onWebView: (WebView) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    val colors = Rs.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    val url = request.url
    val progress = remember(url) { mutableFloatStateOf(0f) }
    val loadingState = remember(url) { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember(url) { mutableStateOf<String?>(null) }
    var error by errorState
    val pageShownState = remember(url) { mutableStateOf(false) }
    var pageShown by pageShownState
    var title by remember(url) { mutableStateOf(request.title.orEmpty()) }
    val currentUrlState = remember(url) { mutableStateOf(request.url) }
    var currentUrl by currentUrlState
    // Not keyed on the URL, unlike the states above.
    var menuOpen by remember { mutableStateOf(false) }

    // One WebView per URL, reused across recompositions. AndroidView's factory returns this same
    // instance, and the host destroys it.
    val webView = remember(url) {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Locks the page out of local file and content URIs, popup windows, autoplay without a
            // gesture and mixed HTTP content. Scripts and DOM storage stay on so ordinary pages
            // work.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = true
                builtInZoomControls = true
                displayZoomControls = false
                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // Any exception from this setter is swallowed so the rest of the setup still runs.
                runCatching { safeBrowsingEnabled = true }
            }
            setBackgroundColor(android.graphics.Color.WHITE)
            isVerticalScrollBarEnabled = true
            // Copies only link or image targets whose extra passes YuBanLinks.isWeb. Returning
            // false for anything else leaves the WebView's default long-press handling in place.
            setOnLongClickListener { view ->
                val target = (view as WebView).hitTestResult
                val value = target.extra
                val linkTypes = target.type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                    target.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                    target.type == WebView.HitTestResult.IMAGE_TYPE
                if (!linkTypes || value == null || !YuBanLinks.isWeb(value)) return@setOnLongClickListener false
                context.copyToClipboard("链接", value)
                context.toast("链接已复制")
                true
            }
            // The page client also answers the OpenCode proxy's HTTP login.
            webViewClient = YuBanWebPageClient(context, loadingState, errorState, currentUrlState, pageShownState)
            // Maps 0–100 onto 0–1; for example, 45 gives 0.45. Reaching 100 ends the loading
            // state, which the page client also writes.
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    progress.floatValue = newProgress / 100f
                    if (newProgress >= 100) loading = false
                }

                // Blank titles are ignored, so the top bar keeps its site-name fallback.
                override fun onReceivedTitle(view: WebView, newTitle: String?) {
                    if (!newTitle.isNullOrBlank()) title = newTitle.trim()
                }

                // Returning false refuses every new-window request, matching
                // setSupportMultipleWindows(false).
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean = false
            }
            // Downloads are not handled inside the WebView; the URL goes to another app instead.
            setDownloadListener { downloadUrl, _, _, _, _ ->
                openInBrowser(context, downloadUrl)
            }
        }
    }

    // Registers the view with the host before loading, so back presses and disposal can reach it
    // from the first frame of the load.
    LaunchedEffect(url) {
        onWebView(webView)
        webView.loadUrl(request.url)
    }

    Column(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .background(colors.card)
    ) {
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Uses the same goBack as the dialog's back press.
                TopBarAction("‹", 26.sp, onBack)
                Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                    // Falls back to a site name built from the current URL until the page reports
                    // a title.
                    Text(
                        text = title.ifBlank { YuBanLinks.siteName(currentUrl) },
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = RsType.headline
                    )
                    Text(
                        text = YuBanLinks.host(currentUrl).ifBlank { currentUrl },
                        color = colors.textTertiary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = RsType.caption
                    )
                }
                Box {
                    TopBarAction("⋯", 20.sp) { menuOpen = true }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // Clears any error before reloading, so the error pane disappears at once.
                        DropdownMenuItem(
                            text = { Text("刷新") },
                            onClick = {
                                menuOpen = false
                                error = null
                                webView.reload()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("复制链接") },
                            onClick = {
                                menuOpen = false
                                context.copyToClipboard("链接", currentUrl)
                                context.toast("链接已复制")
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("在浏览器中打开") },
                            onClick = {
                                menuOpen = false
                                openInBrowser(context, currentUrl)
                            }
                        )
                    }
                }
                TopBarAction("✕", 18.sp, onClose)
            }
            // The fixed 2 dp box keeps the layout from shifting when the bar appears or
            // disappears.
            Box(Modifier.fillMaxWidth().height(2.dp)) {
                if (loading) {
                    // Stays indeterminate until the first progress callback, then shows the real
                    // fraction.
                    if (progress.floatValue <= 0f) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(2.dp),
                            color = colors.accent,
                            trackColor = colors.separator
                        )
                    } else {
                        LinearProgressIndicator(
                            progress = { progress.floatValue },
                            modifier = Modifier.fillMaxWidth().height(2.dp),
                            color = colors.accent,
                            trackColor = colors.separator
                        )
                    }
                }
            }
        }

        // Later children draw on top: the WebView first, then the placeholder, then the error
        // pane, then the edge strip.
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize()
            )
            // Placeholder lines until the page has rendered.
            if (!pageShown && error == null) {
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.White).padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Two taller heading bars, then five body lines and a shorter last line, all
                    // drawn as grey blocks.
                    repeat(2) {
                        Box(
                            Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(6.dp))
                                .background(colors.separator)
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    repeat(5) {
                        Box(
                            Modifier.fillMaxWidth().height(13.dp).clip(RoundedCornerShape(6.dp))
                                .background(colors.background)
                        )
                    }
                    Box(
                        Modifier.fillMaxWidth(0.7f).height(13.dp).clip(RoundedCornerShape(6.dp))
                            .background(colors.background)
                    )
                }
            }
            // Covers the WebView while an error is set. Retry resets error, loading and pageShown
            // so the placeholder and progress bar return before the reload.
            error?.let { message ->
                ErrorPane(
                    message = message,
                    url = currentUrl,
                    retry = {
                        error = null
                        loading = true
                        pageShown = false
                        webView.reload()
                    },
                    browser = { openInBrowser(context, currentUrl) }
                )
            }
            // Swiping right from the left edge goes back.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(22.dp)
                    .pointerInput(url) {
                        // Sums the horizontal drag in pixels; rightward movement is positive. At a
                        // density of 3, the 72 dp threshold is 216 px, so a drag of 250 px calls
                        // onBack. Consuming each change keeps the WebView underneath from also
                        // scrolling.
                        var dragged = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { dragged = 0f },
                            onDragEnd = {
                                if (dragged > with(density) { 72.dp.toPx() }) onBack()
                                dragged = 0f
                            },
                            onDragCancel = { dragged = 0f },
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                dragged += amount
                            }
                        )
                    }
            )
        }
        // Keeps a 6 dp strip above the navigation bar inset so the page does not end under the
        // system bar.
        Box(Modifier.fillMaxWidth().navigationBarsPadding().height(6.dp))
    }
}

/**
 * Draws a text glyph in a 40 dp rounded box, with the tap handled by springClick.
 */
@Composable
private fun TopBarAction(
    text: String,
    fontSize: androidx.compose.ui.unit.TextUnit,
    onClick: () -> Unit
) {
    val colors = Rs.colors
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).springClick(onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = colors.text, fontSize = fontSize, fontWeight = FontWeight.Medium)
    }
}

/**
 * Shows the error message and the failing host, or the full URL when the host is blank, with retry
 * and system-browser actions.
 */
@Composable
private fun ErrorPane(
    message: String,
    url: String,
    retry: () -> Unit,
    browser: () -> Unit
) {
    val colors = Rs.colors
    Box(Modifier.fillMaxSize().background(colors.card), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("网页打不开", color = colors.text, style = RsType.title)
            Text(message, color = colors.textSecondary, style = RsType.subhead)
            Text(
                text = YuBanLinks.host(url).ifBlank { url },
                color = colors.textTertiary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = RsType.caption
            )
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill("重试", true, onClick = retry)
                Pill("用系统浏览器打开", false, onClick = browser)
            }
        }
    }
}
