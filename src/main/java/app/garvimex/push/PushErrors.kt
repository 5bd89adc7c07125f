/*
 * Turns push errors into short single-line messages with secrets masked. clean is the shared last
 * step: it gathers secret values from the channel settings map, replaces them longest first with
 * ***, shrinks any URL to host:port and joins lines. refused reads a provider's error body, status
 * maps a non-2xx code to a hint, and failure classifies a Throwable by its cause chain; refused
 * and failure both finish through clean. failure also records the exception class name on the
 * current PushTrace, when there is one.
 */
package app.garvimex.push

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object PushErrors {

    const val INVALID_RESPONSE = "服务返回了无法识别的内容：地址可能指向了网页而不是接口"
    const val TIMEOUT = "等待超时：服务没有响应，检查网络或接收端是否卡住"
    const val INVALID_URL = "地址格式不对：需以 http:// 或 https:// 开头"

    fun clean(text: String, values: Map<String, String>): String {
        var safe = text
        // 收集全部敏感值
        val secrets = linkedSetOf<String>()
        // Blank values are skipped, so an unset field never becomes a replacement target.
        listOf("token", "sendKey", "password", "signSecret", "authorization", "webhook")
            .mapNotNullTo(secrets) { values[it]?.takeIf(String::isNotBlank) }
        // "Bearer xxx" 这类写法：空格后的部分也单独脱敏
        values["authorization"]?.substringAfter(' ', "")?.takeIf(String::isNotBlank)?.let(secrets::add)
        // 自定义 Headers 的值本身就是密钥，逐行拆出冒号后的部分单独脱敏
        values["headers"]?.lines()?.forEach { line ->
            line.substringAfter(':', "").trim().takeIf(String::isNotBlank)?.let(secrets::add)
        }
        // 地址里可能夹带密钥（key/token 参数、路径）：分别取出处理
        values.values.forEach { url ->
            val http = url.toHttpUrlOrNull() ?: return@forEach
            // Parameter names match case-insensitively, and every value of each matching name is
            // masked, so ?Key=a&token=b adds both a and b.
            http.queryParameterNames
                .filter { it.lowercase() in setOf("key", "token", "access_token", "secret") }
                .flatMap(http::queryParameterValues)
                .filterNotNull()
                .filter(String::isNotBlank)
                .forEach(secrets::add)
            // webhook 地址的末路径段按密钥处理
            if (url == values["webhook"]) {
                http.pathSegments.lastOrNull()?.takeIf(String::isNotBlank)?.let(secrets::add)
            }
        }
        // 长的先替换，避免短值先命中后长值残留
        secrets.sortedByDescending(String::length)
            .forEach { secret -> safe = safe.replace(secret, "***") }
        // 正文里的地址只保留 主机:端口，解析不了的整串换成 ***
        safe = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE).replace(safe) { match ->
            match.value.toHttpUrlOrNull()?.let { "${it.host}:${it.port}" } ?: "***"
        }
        // 换行合并成单行
        return safe
            .replace(Regex("[\\r\\n\\u0085\\u2028\\u2029]+"), " ")
            .trim()
    }

    fun refused(kind: PushKind, json: JSONObject, values: Map<String, String>): String {
        // 按服务商取错误体里的文案字段，最多保留 80 个字符
        val providerKeys = when (kind) {
            // Each provider's usual message field is tried first; the other field names serve as
            // fallbacks.
            PushKind.WeCom, PushKind.DingTalk -> listOf("errmsg", "msg", "description", "message")
            PushKind.Telegram -> listOf("description", "msg", "errmsg", "message")
            PushKind.Notion -> listOf("message", "msg", "errmsg", "description")
            else -> listOf("msg", "errmsg", "description", "message")
        }
        // Values that are not strings, such as numeric codes, fail the cast and are skipped.
        val detail = providerKeys.mapNotNull { (json.opt(it) as? String)?.takeIf(String::isNotBlank) }.firstOrNull()
        // Cleaning before cutting keeps a secret from being split and left partly visible; the cut
        // counts code points, so a 100-character message keeps 80 without breaking a surrogate
        // pair.
        val reason = detail?.let { clean(it, values) }.orEmpty()
            .codePoints().toArray().take(80).toIntArray()
            .let { String(it, 0, it.size) }
            .ifBlank { "服务拒绝了消息，检查密钥和当天额度" }
        return clean("${kind.title}：$reason", values)
    }

    /** 非 2xx 响应码对应的可读原因 */
    fun status(code: Int, folder: Boolean = false): String = when (code) {
        400 -> "服务拒绝了请求（400）：多为参数或格式不对，检查通道设置"
        401, 403 -> "认证失败（$code）：检查密钥、Token 或权限"
        404 -> "地址不存在（404）：检查接口路径"
        409 -> "文件夹冲突（409）：检查父文件夹是否存在及路径是否正确"
        412 -> "文件已被修改（412）：稍后重试，避免覆盖其他修改"
        413 -> "内容太大（413）：接收端限制了大小"
        423 -> "文件被锁定（423）：关闭占用文件的应用后重试"
        429 -> "发送太频繁（429）：稍后再试，或检查当天额度"
        // folder 为 true 时按坚果云（WebDAV）给出提示
        503 -> if (folder) "坚果云暂时限流，稍后会自动续传" else
            "服务出错（503）：对方服务器问题，稍后会自动重试"
        // 503 and 507 sit above the 500..599 range because when takes the first matching branch.
        507 -> if (folder) "存储空间不足（507）：清理坚果云空间或增加容量" else
            "服务出错（507）：对方服务器问题，稍后会自动重试"
        in 500..599 -> "服务出错（$code）：对方服务器问题，稍后会自动重试"
        // 3xx 不跟随跳转，按失败提示检查地址
        in 300..399 -> "服务要求跳转（$code），已停止发送：检查地址是否完整"
        else -> "服务拒绝了请求（$code）：检查通道设置"
    }

    fun failure(error: Throwable, values: Map<String, String>, endpoint: String = ""): PushFailure {
        // An existing name is kept when a PushFailure comes through again, so the trace keeps the
        // earlier, more specific exception.
        PushTrace.current()
            ?.takeIf { it.exception.isEmpty() || error !is PushFailure }
            ?.exception = error.javaClass.simpleName
        // At most eight links are read, which also bounds a cause chain that loops back on itself.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        // 从未脱敏的地址取主机和端口，取不到时用设置里的值
        val http = endpoint.toHttpUrlOrNull()
        val host = http?.host ?: values["host"].orEmpty().ifBlank { "目标主机" }
        // A parsed endpoint without an explicit port yields the scheme default, 80 or 443.
        val port = http?.port?.toString() ?: PushFields.default(values, "port", "465")
        // Branches are checked in order against the whole chain, so an SSLException wrapping a
        // ConnectException gives the certificate message; a SocketTimeoutException is an
        // InterruptedIOException and gives TIMEOUT.
        val message = when {
            error is PushFailure -> error.message.orEmpty()
            chain.any { it is UnknownHostException } ->
                "找不到 $host：检查地址拼写；用 Tailscale 等内网地址时确认手机已连上"
            chain.any { it is SSLException || it is CertificateException } ->
                "安全连接失败：证书无效或过期；内网服务可改用 http://"
            chain.any { it is InterruptedIOException } -> TIMEOUT
            chain.any { it is ConnectException || it is NoRouteToHostException } ->
                "连不上 $host:$port：确认电脑上的接收服务已启动、端口正确；局域网/Tailscale 地址需手机和电脑在同一网络"
            else -> "推送失败（${error.javaClass.simpleName}）：检查通道设置"
        }
        return PushFailure(clean(message, values))
    }
}
