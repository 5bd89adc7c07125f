/*
 * Checks whether a URL points at the OpenCode service and, if it does, moves its scheme, host and
 * port onto a proxy endpoint while keeping the path, query and fragment. resolve picks the
 * endpoint from settings.mode; in Auto mode it uses the best endpoint stored on settings.
 * refreshBest fills that value by timing one GET against every endpoint in parallel, then stores
 * the fastest id and the time of the check. authFor returns Basic credentials only for known proxy
 * hosts, and only when a password is set.
 */
package app.garvimex.yuban

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object OpenCodeProxy {
  private const val CONNECT_TIMEOUT_MS = 2500
  private const val READ_TIMEOUT_MS = 2500
  fun isOpenCodeUrl(raw: String): Boolean {
    // A string that does not parse as a URL returns false instead of throwing.
    val uri = runCatching { URL(raw.trim()) }.getOrNull() ?: return false
    return uri.port == 49374 || uri.host.lowercase() in setOf("", "")
  }

  fun isProxyHost(host: String, settings: OpenCodeProxySettings): Boolean {
    // Drops any port, so "host:8080" is compared as "host", ignoring case.
    val clean = host.substringBefore(':').lowercase()
    if (clean.isBlank()) return false
    if (clean == "gateway.example") return true
    return settings.endpoints().any { endpoint ->
      runCatching { URL(endpoint.url).host.lowercase() == clean }.getOrDefault(false)
    }
  }

  fun authFor(host: String, settings: OpenCodeProxySettings): Pair<String, String>? {
    val password = settings.password?.takeIf(String::isNotBlank) ?: return null
    if (!isProxyHost(host, settings)) return null
    return settings.username to password
  }

  fun rewrite(raw: String, baseUrl: String): String {
    val source = runCatching { URL(raw.trim()) }.getOrNull() ?: return raw
    val proxy = runCatching { URL(baseUrl.trim()) }.getOrNull() ?: return raw
    if (!isOpenCodeUrl(raw)) return raw
    // URL.file holds the path plus the query, so "/api?x=1" keeps its query; an empty path becomes
    // "/".
    val path = source.file.takeIf(String::isNotBlank) ?: "/"
    // The port is left out when it is absent (-1) or equal to the scheme default, so https on 443
    // gives no ":443" and 8443 gives ":8443".
    val port = if (proxy.port <= 0 || proxy.port == proxy.defaultPort) "" else ":${proxy.port}"
    val root = proxy.path.trimEnd('/')
    val suffix = if (path.startsWith('/')) path else "/$path"
    val ref = source.ref?.takeIf(String::isNotBlank)?.let { "#$it" }.orEmpty()
    return "${proxy.protocol}://${proxy.host}$port$root$suffix$ref"
  }

  fun resolve(raw: String, settings: OpenCodeProxySettings): String {
    if (!isOpenCodeUrl(raw)) return raw
    val endpoint = when (settings.mode) {
      OpenCodeMode.Direct -> return raw
      OpenCodeMode.Korea -> settings.korea()
      OpenCodeMode.Shanghai -> settings.shanghai()
      // In Auto mode with no stored best endpoint, the URL is returned unchanged.
      OpenCodeMode.Auto -> settings.best() ?: return raw
    }
    return rewrite(raw, endpoint.url)
  }

  suspend fun measure(endpoint: OpenCodeEndpoint, username: String, password: String?): Long? = withContext(Dispatchers.IO) {
    val started = System.nanoTime()
    var connection: HttpURLConnection? = null
    try {
      connection = (URL(endpoint.url.trimEnd('/') + "/").openConnection() as HttpURLConnection).apply {
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        // Redirects are not followed, so the timing covers one round trip, and a 3xx still counts
        // as reachable.
        instanceFollowRedirects = false
        requestMethod = "GET"
        setRequestProperty("Accept", "text/html")
        if (!password.isNullOrBlank()) {
          val token = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
          setRequestProperty("Authorization", "Basic $token")
        }
      }
      val code = connection.responseCode
      // Read a single byte of the body; failures here don't affect the measurement.
      runCatching { connection.inputStream?.use { it.read() } ?: connection.errorStream?.use { it.read() } }
      // Any status from 200 to 499, including 401 or 404, counts as reachable; a 5xx or an
      // exception gives null.
      if (code !in 200..499) null else (System.nanoTime() - started) / 1_000_000
    } catch (_: Exception) {
      null
    } finally {
      connection?.disconnect()
    }
  }

  suspend fun refreshBest(settings: OpenCodeProxySettings): Map<String, Long?> = coroutineScope {
    val results = settings.endpoints().map { endpoint ->
      async { endpoint.id to measure(endpoint, settings.username, settings.password) }
    }.awaitAll().toMap()
    // On a tie, the first endpoint in list order wins; if every result is null, bestId falls back
    // to "direct".
    val best = results.filterValues { it != null }.minByOrNull { it.value!! }?.key
    settings.bestId = best ?: "direct"
    settings.bestAt = System.currentTimeMillis()
    results
  }

  fun summary(results: Map<String, Long?>): String {
    fun ms(value: Long?): String = value?.toString() ?: ""
    return "${ms(results["korea"])}${ms(results["shanghai"])}"
  }
}
