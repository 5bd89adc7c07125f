/*
 * Appends a rendered message to a per-day Markdown file in a WebDAV-style folder, or writes a
 * prepared memory document whole. send is synchronized, so concurrent pushes through one instance
 * do not interleave their read and write of the same file. Without memory it reads the current
 * file, adds a new section and writes it back with a conditional header. The server can then
 * reject the write if the file changed in between.
 */
package app.garvimex.push

import app.garvimex.OutputTime
import java.time.Instant
import java.time.ZoneId
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException

class MarkdownFolderPush(private val http: PushHttp) {
    // send() 在没有 memory 时先 GET 现有文件，再逐级创建目录（405 表示目录已存在），最后 PUT 写回。
    @Synchronized
    @Throws(JSONException::class)
    fun send(values: Map<String, String>, format: PushFormat, message: PushMessage) {
        val http = this.http.context(PushKind.MarkdownFolder, values)
        val memory = message.memory
        // The date comes from the memory's date field when there is one, otherwise from the
        // message time's local date in the device zone. getString throws JSONException if the
        // memory lacks the field.
        val date = Instant.ofEpochMilli(message.at).atZone(
            ZoneId.systemDefault()
        ).let { memory?.getString("date") ?: it.toLocalDate().toString() }
        val root = PushFields.default(
            values,
            "url",
            "https://dav.jianguoyun.com/dav/"
        ).toHttpUrl()
        val folder = values.getValue("folder").split('/') +
            if (memory == null) listOf("") else emptyList<String>()
        val target = folder + (date + "")
        // A missing file comes back as 404 instead of an error. With memory, no read is made and
        // health stays null.
        val health = if (memory == null) http.execute(
            sendRequest(values, root, target).get().build(),
            setOf(404)
        ) else null
        folder.indices.forEach { index ->
            http.execute(
                sendRequest(
                    values,
                    root,
                    folder.take(index + 1) + ""
                ).method("", ByteArray(0).toRequestBody()).build(),
                setOf(405),
                false
            )
        }
        // Any format other than Text is rendered as Markdown.
        val text = memory?.getString("markdown") ?: run {
            // health is non-null here because this branch runs only when memory is null, the same
            // case that fetched it. A 404 reply counts as empty old text.
            val old = health!!.text?.takeIf { health.code != 404 }.orEmpty().trimEnd()
            // For example, old text A with trailing blank lines becomes A, a blank line, a heading
            // with time and title, a blank line and then the body.
            old + (if (old.isEmpty()) "" else "\n\n") + "## " + OutputTime().moment(
                message.at
            ) + " " + message.title + "\n\n" +
                message.rendered(if (format == PushFormat.Text) format else PushFormat.Markdown) + "\n"
        }
        val request = sendRequest(values, root, target)
        // If-None-Match * lets the PUT only create a file that is still absent. If-Match with the
        // fetched etag lets it only overwrite the version that was read. With memory, neither
        // header is set.
        if (health?.code == 404) request.header("If-None-Match", "*") else health?.etag?.let {
            request.header(
                "If-Match",
                it
            )
        }
        http.execute(
            request.put(text.toRequestBody("text/markdown; charset=utf-8".toMediaType())).build()
        )
    }

    private fun sendUrl(base: HttpUrl, path: List<String>): HttpUrl = base.newBuilder().apply {
        // A slash is added to a root path lacking one, so the segments land inside it.
        if (!base.encodedPath.endsWith('/')) addPathSegment("")
        path.forEach(::addPathSegment)
    }.build()

    /**
     * Each request gets a basic auth header from the account and password values, encoded as
     * UTF-8.
     */
    private fun sendRequest(
        values: Map<String, String>,
        base: HttpUrl,
        path: List<String>
    ): Request.Builder = Request.Builder().url(sendUrl(base, path)).header(
        "Authorization",
        Credentials.basic(values.getValue("account"), values.getValue("password"), Charsets.UTF_8)
    )
}
