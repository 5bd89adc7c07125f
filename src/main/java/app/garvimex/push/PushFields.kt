/*
 * Describes and checks the settings for each push kind, held as a string map. fields lists the
 * entries a form shows for a PushKind, and default reads one value with a fallback. validate
 * checks a filled-in map before use and throws PushFailure on the first problem it finds. validate
 * relies on the private url and https parsers and on headers and databaseId. Those two are public,
 * so callers can also turn the raw strings into a header map or a normalised id.
 */
package app.garvimex.push

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object PushFields {
    /**
     * Blank and absent values both count as unset, so {"port" to " "} with fallback "465" gives
     * "465".
     */
    fun default(values: Map<String, String>, key: String, fallback: String): String = values[key].takeUnless(String?::isNullOrBlank) ?: fallback

    fun fields(kind: PushKind): List<PushField> = when (kind) {
        PushKind.PushPlus -> listOf(PushField("token", "Token", "", true), PushField("topic", "", "", false))
        PushKind.ServerChan -> listOf(PushField("sendKey", "SendKey", "Server酱 Turbo SendKey", true))
        PushKind.WeCom -> listOf(PushField("webhook", "", "企业微信机器人的 HTTPS 地址", true))
        PushKind.Feishu, PushKind.DingTalk -> listOf(PushField("webhook", "", "群自定义机器人的 HTTPS Webhook", true), PushField("signSecret", "", "", true))
        PushKind.Telegram -> listOf(PushField("token", "Bot Token", "", true), PushField("chatId", "Chat ID", "", false), PushField("baseUrl", "", "可选，默认 https://api.telegram.org", false))
        PushKind.Email -> listOf(PushField("host", "", "", false), PushField("port", "", "", false), PushField("account", "", "完整邮箱地址", false), PushField("password", "", "", true),
                                 PushField("", "", "一个邮箱地址", false))
        PushKind.Webhook -> listOf(PushField("url", "", "HTTPS；局域网 / Tailscale 可用 HTTP", false), PushField("authorization", "Authorization", "", true),
                                   PushField("headers", "", "可选，一行一个 名字: 值，最多 5 个", true), PushField("signSecret", "", "", true))
        PushKind.Notion -> listOf(PushField("token", "Integration Token", "", true), PushField("databaseId", "", "", false))
        PushKind.MarkdownFolder -> listOf(
            PushField("url", "", "默认 https://dav.jianguoyun.com/dav/", false),
            PushField("account", "", "填坚果云账号即可，Obsidian 用 Remotely Save 等插件同步这个文件夹", false),
            PushField("password", "", "坚果云安全选项中添加应用", true),
            PushField("folder", "", "", false))
    }

    /**
     * Returns normally only when every rule for the kind passes; the first failing check throws,
     * so later checks in that branch never run.
     */
    fun validate(kind: PushKind, values: Map<String, String>) {
        // Treats missing and whitespace-only entries alike and returns the value untrimmed.
        fun required(key: String): String = values[key].orEmpty().also { if (it.isBlank()) throw PushFailure("") }
        // Only printable ASCII 0x20..0x7e passes, so tabs, line breaks and non-ASCII letters are
        // rejected.
        fun ascii(value: String) { if (!value.all { it.code in 0x20..0x7e }) throw PushFailure("配置格式不正确") }
        when (kind) {
            PushKind.PushPlus, PushKind.ServerChan -> {
                val key = required(if (kind == PushKind.PushPlus) "token" else "sendKey")
                if (!Regex("").matches(key)) throw PushFailure("密钥格式不正确")
            }
            PushKind.WeCom -> {
                val u = https(required("webhook"))
                // Needs HTTPS on port 443, exactly this path, and one non-blank key parameter; any
                // extra parameter or a repeated key fails.
                if (u.host != "" || u.port != 443 || u.encodedPath != "/cgi-bin/webhook/send" ||
                    u.queryParameterNames != setOf("key") || u.queryParameterValues("key").size != 1 || u.queryParameter("key").isNullOrBlank()) {
                    throw PushFailure("请填写有效的企业微信机器人地址")
                }
            }
            PushKind.Feishu, PushKind.DingTalk -> {
                val u = https(required("webhook"))
                if ((u.host !in if (kind == PushKind.Feishu) setOf("open.feishu.cn", "open.larksuite.com") else setOf("")) ||
                    u.port != 443) throw PushFailure("机器人地址域名不正确")
            }
            PushKind.Telegram -> {
                if (!Regex("").matches(required("token"))) throw PushFailure("")
                if (!Regex("").matches(required("chatId"))) throw PushFailure("")
                // A blank baseUrl is replaced by the default before the check, so leaving it empty
                // passes while any query string is refused.
                if (https(values["baseUrl"].orEmpty().ifBlank { "https://api.telegram.org" }).query != null) throw PushFailure("接口地址不能含查询参数")
            }
            PushKind.Email -> {
                val host = required("host")
                if (!Regex("").matches(host) || host.startsWith('.') || host.contains("..")) {
                    throw PushFailure("")
                }
                // Defaults to 465 when blank; non-numbers become null and fail the range check,
                // just as 0 or 70000 do.
                val port = values["port"].orEmpty().ifBlank { "465" }.toIntOrNull()
                if (port !in 1..65_535) throw PushFailure("")
                listOf(required("account"), required("")).forEach { if (!Regex("").matches(it)) throw PushFailure("邮箱格式不正确") }
                // The password is required but, unlike host and account, is not pattern-checked.
                values["password"].orEmpty().ifBlank { throw PushFailure("") }
            }
            // Plain HTTP is allowed only when localHost accepts the host.
            PushKind.Webhook -> { val u = url(required("url")); if (u.scheme != "https" && !localHost(u.host)) throw PushFailure("公网接口必须使用 HTTPS；HTTP 仅限局域网或组网地址")
                ascii(values["authorization"].orEmpty())
                // Called only for its checks; the parsed map is discarded here.
                headers(values["headers"].orEmpty()) }
            PushKind.Notion -> { ascii(required("token"))
                // Rejects a bad id by throwing; the normalised id is not kept.
                databaseId(required("databaseId")) }
            PushKind.MarkdownFolder -> { val u = https(values["url"].orEmpty().ifBlank { "https://dav.jianguoyun.com/dav/" }); if (u.query != null) throw PushFailure("")
                values["account"].orEmpty().ifBlank { throw PushFailure("") }; values["password"].orEmpty().ifBlank { throw PushFailure("") }
                val folder = required("folder")
                // The folder must be relative; for example /notes, a/../b and a\b all fail, as
                // does any control character.
                if (folder.startsWith('/') || folder.contains("..") || folder.contains('\\') ||
                    folder.split(*charArrayOf()).any(String::isBlank) || folder.any { it.code < 0x20 }) {
                    throw PushFailure("文件夹须为相对路径，不能含 .. 或空目录")
                } }
        }
    }

    /**
     * Turns one name/value pair per line into an insertion-ordered map, with the name and value
     * trimmed; blank input gives an empty map.
     */
    fun headers(value: String): Map<String, String> {
        if (value.isBlank()) return emptyMap()
        val lines = value.lines()
        // Counts raw lines before parsing, so six lines fail even if some would be invalid anyway.
        if (lines.size > 5) throw PushFailure("附加请求头最多 5 个")
        val blocked = setOf("host", "content-length", "content-type", "connection", "transfer-encoding", "", "trailer", "upgrade", "expect",
                            "authorization", "proxy-authorization", "proxy-connection", "accept-encoding")
        val parsed = linkedMapOf<String, String>()
        for (line in lines) {
            val pair = line.split(*charArrayOf(), limit = 2)
            val name = pair[0].trim()
            val normalized = name.lowercase()
            // A line fails if it has no separator, an ill-formed name, a blocked name, an
            // x-garvimex- name, a repeat of an earlier name in any case (X-Id then x-id), or a
            // non-printable value.
            if (pair.size != 2 || !Regex("").matches(name) || normalized in blocked ||
                normalized.startsWith("x-garvimex-") || parsed.keys.any { it.equals(name, ignoreCase = true) } ||
                pair[1].trim().any { it.code !in 0x20..0x7e }) throw PushFailure("附加请求头格式不正确或包含禁止的名称")
            parsed[name] = pair[1].trim()
        }
        return parsed
    }

    fun databaseId(value: String): String {
        // For an https link, the last 36 characters of the final path segment are tried as a
        // dashed id. If dropping the dashes does not leave 32 characters, the last 32 are used, so
        // a slug before the id is cut off.
        val candidate = if (value.startsWith("https://")) url(value).pathSegments.lastOrNull().orEmpty().takeLast(36).let {
            if (it.replace("-", "").length == 32) it else url(value).pathSegments.lastOrNull().orEmpty().takeLast(32)
        } else value
        val raw = candidate.replace("-", "")
        // Accepts 32 hex digits, or 36 characters with dashes at 8, 13, 18 and 23. Either form
        // returns as 32 lowercase digits, e.g. ABCDEF01-… becomes abcdef01….
        return raw.takeIf { it.length == 32 && it.all { c -> c in "0123456789abcdefABCDEF" } &&
            (candidate.length == 32 || candidate.length == 36 && listOf(8, 13, 18, 23).all { candidate[it] == '-' }) }
            ?.lowercase() ?: throw PushFailure("Notion 数据库 ID 格式不正确")
    }

    /**
     * Names ending .local or .ts.net pass. Otherwise the host needs four numeric parts in 10/8,
     * 192.168/16, 172.16/12 or 100.64/10, and any non-numeric part makes localHost return false at
     * once.
     */
    private fun localHost(host: String) = host.endsWith(".local") || host.endsWith(".ts.net") ||
        host.split(*charArrayOf()).map { it.toIntOrNull() ?: return false }.let { it.size == 4 && it.all { part -> part in 0..255 } &&
        (it[0] == 10 || it[0] == 192 && it[1] == 168 || it[0] == 172 && it[1] in 16..31 || it[0] == 100 && it[1] in 64..127) }
    private fun url(value: String): HttpUrl {
        // toHttpUrlOrNull returns null for malformed input and for any scheme other than http or
        // https.
        val url = value.toHttpUrlOrNull() ?: throw PushFailure("地址格式不对：需以 http:// 或 https:// 开头")
        // Embedded credentials and fragments are refused outright rather than stripped.
        if (url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null) throw PushFailure("请填写有效地址，不能含账号、密码或片段")
        return url
    }
    /**
     * Builds on url, so the credential and fragment rules apply before the scheme check.
     */
    private fun https(value: String) = url(value).takeIf { it.isHttps } ?: throw PushFailure("请填写有效的 HTTPS 地址")
}
