/*
 * Looks up the remaining account balance of the currently selected LLM provider over HTTP, caches
 * it per provider id in SharedPreferences and raises a low-balance alert at most once per drop.
 * Provider changes arrive through providers.listen, which bumps a generation counter and reloads
 * state from that provider's cache. refresh snapshots the provider id, generation and source under
 * providers.guard, fetches without holding it, then re-checks both before writing, so a result for
 * a provider that is no longer active is dropped. The Mutex keeps refresh calls from overlapping,
 * while providers.guard orders state and preference writes against the listener and setThreshold.
 */
package app.garvimex.usage

import android.content.SharedPreferences

import app.garvimex.digest.AndroidLlmProviders

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 查 AI 供应商账上还剩多少余额。密钥取自供应商登记簿，这里不另存。
 *
 * 只在调用 refresh 时才去查。
 */
class LlmBalanceChecker(
    private val prefs: SharedPreferences,
    private val providers: AndroidLlmProviders,
    /** 剩下的钱下着穿过了线：由谁去敲主人的门不归记账者管，记账者只说"跌到这里头了" */
    private val alert: suspend (LlmBalance, Double) -> Unit,
    http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** 关掉重定向，请求只发到填写的地址。 */
    private val http = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** 同一时间只跑一次 refresh。 */
    private val lock = Mutex()

    /**
     * Pair of the selected provider's balance URL and key path, re-read by the listener on every
     * provider change; setCustom writes through providers, not here.
     */
    private val _custom = MutableStateFlow(providers.selected().let { it.balanceUrl to it.balancePath })
    val custom = _custom.asStateFlow()

    /**
     * Starts from the active provider's cached balance, so the last known value shows before any
     * refresh; supported is true only when source() finds a URL, a path and a key.
     */
    private val _state = MutableStateFlow(
        LlmBalanceState(cached(providers.activeId.value), supported = source() != null),
    )
    val state = _state.asStateFlow()

    /**
     * Stored as a Float and widened, so a threshold carries Float precision after a restart.
     */
    private val _threshold = MutableStateFlow(prefs.getFloat(KEY_THRESHOLD, DEFAULT_THRESHOLD.toFloat()).toDouble())
    val threshold = _threshold.asStateFlow()

    /** 供应商每变动一次加一；查询途中变了，查到的结果就丢掉。 */
    private var generation = 0L

    /**
     * Bumping generation first makes any refresh already in flight discard its result. A non-null
     * deletedId means that provider is gone, so its cache and alert flag are removed with a
     * synchronous commit that throws on failure.
     */
    init {
        providers.listen { deletedId ->
            generation++
            if (deletedId != null && !prefs.edit()
                    .remove(KEY_CACHED + deletedId)
                    .remove(KEY_ALERTED + deletedId)
                    .commit()
            ) {
                error("Check failed.")
            }
            val provider = providers.selected()
            _custom.value = provider.balanceUrl to provider.balancePath
            _state.value = LlmBalanceState(
                balance = cached(provider.id),
                supported = source() != null,
            )
        }
    }

    /**
     * 从登记簿取当前供应商的查询地址、路径和密钥，缺一样就返回 null。
     * DeepSeek 的默认查询不带路径，改用 [parse] 解析。
     */
    fun source(): BalanceSource? = synchronized(providers.guard) {
        val provider = providers.selected()
        // A missing key flag, URL or path means balances cannot be queried, and callers mark the
        // provider unsupported.
        if (
            !provider.hasKey ||
            provider.balanceUrl.isBlank() ||
            provider.balancePath.isBlank()
        ) {
            return@synchronized null
        }
        // The stored key is read as well, and a blank one counts as missing.
        val key = providers.readKey(provider.id)
        if (key.isBlank()) return@synchronized null
        // Only the exact DeepSeek setup that suggest produces gets a null path, which sends fetch
        // to parse and fills granted, toppedUp, currency and availability; any other path goes
        // through pick and yields only a total.
        val knownDeepSeek = isDeepSeek(provider.balanceUrl) &&
            provider.balanceUrl.trimEnd(*charArrayOf()).endsWith("/user/balance") &&
            provider.balancePath == DEEP_SEEK_PATH

        BalanceSource(provider.balanceUrl, key, if (knownDeepSeek) null else provider.balancePath)
    }

    /** 主人自己填的地址和路径。 */
    fun setCustom(url: String, path: String) {
        providers.setBalance(url, path)
    }

    /** 用当前供应商的 Key 试查一次填的地址，不保存。 */
    suspend fun test(url: String, path: String): Result<LlmBalance> = try {
        // Uses the current provider's key but the URL and path passed in; a blank path becomes
        // null and falls back to parse.
        val source = providers.credentials().second.also { require(it.isNotBlank()) }
        Result.success(fetch(BalanceSource(url.trim(), source, path.trim().ifBlank { null })))
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops; every other failure
        // becomes one failure with no cause attached.
        throw cancel
    } catch (_: Exception) {
        Result.failure(IllegalStateException(""))
    }

    /**
     * Non-finite input throws; the rest is clamped, so -5 becomes 0, which turns alerts off, and
     * 20000 becomes 10000.
     */
    fun setThreshold(yuan: Double) = synchronized(providers.guard) {
        require(yuan.isFinite())
        val next = yuan.coerceIn(0.0, 10000.0)
        val editor = prefs.edit().putFloat(KEY_THRESHOLD, next.toFloat())
        // Every provider's alert flag is cleared, so under the new threshold a balance already
        // below it alerts again on the next refresh.
        prefs.all.keys.filter { it.startsWith(KEY_ALERTED) }.forEach(editor::remove)
        if (!editor.commit()) error("Check failed.")
        _threshold.value = next
    }

    /**
     * 查一次。一小时内查过且不强制时不再查；查的途中换了供应商，结果就丢掉。
     *
     * 已提醒过就不再提醒，余额回到线上后再跌破才会再提醒一次。
     */
    suspend fun refresh(force: Boolean = false): Unit = lock.withLock {
        // Id, generation and source are read in one guarded block so they belong to the same
        // provider.
        val snapshot = synchronized(providers.guard) {
            val id = providers.activeId.value
            val generationAtStart = generation
            // The return leaves refresh entirely; the replaced state drops any cached balance from
            // view.
            val source = source() ?: run {
                _state.value = LlmBalanceState(supported = false)
                return
            }

            val balance = _state.value.balance

            // Throttles to one fetch per MIN_INTERVAL: a balance stored 30 minutes ago is kept,
            // one from 61 minutes ago is fetched again, and a negative age (clock moved back)
            // always fetches.
            if (!force && balance != null &&
                (now() - balance.updatedAt).let { it >= 0 && it < MIN_INTERVAL }
            ) return
            // Loading is set before the guard is released so observers see it for the whole fetch.
            _state.value = _state.value.copy(error = null, loading = true, supported = true)
            Triple(id, generationAtStart, source)
        }
        val (id, generationAtStart, source) = snapshot

        try {
            // The network call runs without providers.guard, so the listener and setThreshold are
            // not blocked by it.
            val balance = fetch(source)
            val bell = synchronized(providers.guard) {
                if (generationAtStart != generation || id != providers.activeId.value) return
                // Missing granted and toppedUp values are stored as JSON null, which cached reads
                // back as NaN and maps to null.
                val cache = JSONObject()
                    .put("total", balance.total)
                    .put("granted", balance.granted ?: JSONObject.NULL)
                    .put("toppedUp", balance.toppedUp ?: JSONObject.NULL)
                    .put("currency", balance.currency)
                    .put("available", balance.available)
                    .put("", balance.updatedAt)
                val threshold = _threshold.value
                // Needs the currency check to pass and a positive threshold; then with threshold
                // 10, a total of 8.5 or an unavailable account counts as below.
                val below = balance.currency == "" && threshold > 0 &&
                    (balance.total < threshold || !balance.available)
                // Read before the flag is overwritten with below, so the alert fires only on the
                // refresh that first crosses the line, and recovering above it clears the flag.
                val alreadyAlerted = prefs.getBoolean(KEY_ALERTED + id, false)

                if (!prefs.edit()
                        .putString(KEY_CACHED + id, cache.toString())
                        .putBoolean(KEY_ALERTED + id, below)
                        .commit()
                ) error("Check failed.")
                _state.value = LlmBalanceState(balance, supported = true)
                // The alert itself runs after the guard is released.
                if (below && !alreadyAlerted) balance to threshold else null
            }
            bell?.let {
                // The provider may change while alert is pending, so currency is checked again
                // right before calling it.
                val stillCurrent = synchronized(providers.guard) {
                    generationAtStart == generation && id == providers.activeId.value
                }
                if (stillCurrent) {
                    try {
                        alert(it.first, it.second)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (_: Exception) {
                        // 提醒没发出去，下次跌破时再提醒
                        prefs.edit().putBoolean(KEY_ALERTED + id, false).apply()
                    }
                }
            }
        } catch (cancel: CancellationException) {
            // Loading is cleared only when no provider change has replaced the state meanwhile.
            synchronized(providers.guard) {
                if (generationAtStart == generation) {
                    _state.value = _state.value.copy(loading = false)
                }
            }
            throw cancel
        } catch (_: Exception) {
            // The previous balance stays in state alongside the error.
            synchronized(providers.guard) {
                if (generationAtStart == generation) {
                    _state.value = _state.value.copy(error = "", loading = false)
                }
            }
        }
    }

    internal suspend fun fetch(source: BalanceSource): LlmBalance =
        withContext(Dispatchers.IO) {
            // A URL carrying user info, a query or a fragment is rejected before the key is sent.
            val base = source.url.toHttpUrlOrNull()
                ?: error("查询地址格式不对")
            require(base.username.isEmpty() && base.password.isEmpty() && base.query == null && base.fragment == null)
            val token = source.key
            val path = source.path

            // Redirects are off, so a 3xx response is not successful and fails the fetch.
            http.newCall(
                Request.Builder()
                    .url(base)
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .get()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) error("")
                val body = response.body?.source() ?: error("余额响应为空")
                // Buffers at most BODY_LIMIT + 1 bytes: a 70000-byte body leaves 65537 buffered
                // and is rejected, while a 2000-byte body ends early and is read whole.
                body.request(BODY_LIMIT + 1)
                if (body.buffer.size > BODY_LIMIT) error("余额响应过大")
                val raw = body.readUtf8()
                // A custom path yields only a total, with availability assumed true.
                if (path == null) parse(raw, now())
                else LlmBalance(pick(raw, path), null, null, "", true, now())
            }
        }

    /** 读缓存的余额，读不出就当没有。 */
    private fun cached(id: String): LlmBalance? = runCatching {
        // A missing entry returns null directly, and malformed or incomplete JSON also ends as
        // null through runCatching.
        val json = prefs.getString(KEY_CACHED + id, null) ?: return null
        JSONObject(json).run {
            LlmBalance(
                total = getDouble("total"),
                granted = optDouble("granted").takeIf { it.isFinite() },
                toppedUp = optDouble("toppedUp").takeIf { it.isFinite() },
                currency = getString("currency"),
                available = getBoolean("available"),
                updatedAt = getLong(""),
            )
        }
    }.getOrNull()

    companion object {
        /** 这么久之内查过就不再查，除非强制。 */
        const val MIN_INTERVAL = 60L * 60 * 1000

        // In yuan, matching the unit of setThreshold.
        const val DEFAULT_THRESHOLD = 10.0

        /** 余额响应最多这么大。 */
        private const val BODY_LIMIT = 64L * 1024

        // Preference keys; the cached and alerted prefixes are followed by a provider id.
        private const val KEY_THRESHOLD = "threshold"

        private const val KEY_CACHED = "cached-"

        private const val KEY_ALERTED = "alerted-"

        private const val DEEP_SEEK_PATH = "balance_infos.0.total_balance"

        // Requires a balance_infos array; prefers the entry whose currency matches, otherwise the
        // first, and throws on an empty array.
        fun parse(body: String, at: Long): LlmBalance {
            val root = JSONObject(body)
            val infos = root.getJSONArray("balance_infos")
            val entries = (0 until infos.length()).map(infos::getJSONObject)
            val entry = entries.firstOrNull { it.optString("currency") == "" }
                ?: entries.firstOrNull() ?: error("没有余额信息")

            // Each amount is read as a string and must convert to a finite number, or parse
            // throws.
            fun value(name: String): Double =
                entry.getString(name).toDoubleOrNull()?.takeIf { it.isFinite() }
                    ?: error("余额不是有效数字")

            return LlmBalance(
                total = value("total_balance"),
                granted = value("granted_balance"),
                toppedUp = value("topped_up_balance"),
                currency = entry.optString("currency", ""),
                available = root.optBoolean("is_available", true),
                updatedAt = at,
            )
        }

        /** 顺着主人给的路径从响应里取出一个数。 */
        fun pick(body: String, path: String): Double {
            // The body may be a JSON object or a JSON array at its root.
            var cursor: Any = runCatching { JSONObject(body) }.getOrNull()
                ?: runCatching { JSONArray(body) }.getOrNull()
                ?: error("")

            // Each non-blank segment is an object key or, on an array, an index in range; on a
            // one-element array "0" selects it and "3" throws.
            path.split(*charArrayOf()).filter(String::isNotBlank).forEach { key ->
                cursor = when (val here = cursor) {
                    is JSONObject -> if (here.has(key)) here.get(key) else error("返回结果里没有“$key")
                    is JSONArray -> key.toIntOrNull()
                        ?.takeIf { it in 0 until here.length() }
                        ?.let(here::get)
                        ?: error("$key”不是有效的序号")
                    else -> error("$key”之前已经不是对象了")
                }
            }
            // The end value may be a number or a numeric string, trimmed; anything else, or a
            // non-finite value, throws with the path as message.
            return when (val here = cursor) {
                is Number -> here.toDouble()
                is String -> here.trim().toDoubleOrNull()
                else -> null
            }
                ?.takeIf { it.isFinite() } ?: error(path)
        }

        /** 按地址的主机猜两家已知供应商的查询地址和路径，猜不到返回 null。 */
        fun suggest(base: String): Pair<String, String>? = when (runCatching {
            // A base that fails to parse as a URI gives a null host and so no suggestion.
            URI(base.trim()).host
        }.getOrNull()
        ) {
            "api.moonshot.cn" -> "https://api.moonshot.cn/v1/users/me/balance" to "data.available_balance"
            "api.deepseek.com" -> "https://api.deepseek.com/user/balance" to "balance_infos.0.total_balance"
            else -> null
        }

        /** 地址的主机是不是 DeepSeek。 */
        fun isDeepSeek(base: String): Boolean =
            runCatching { URI(base.trim()).host == "api.deepseek.com" }.getOrDefault(false)
    }
}
