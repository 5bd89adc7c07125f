/*
 * Talks to a WebDAV-style server under a configured root URL and folder. It creates collection
 * levels, uploads a file under a temporary name, moves it onto its final path, and deletes files.
 * Every request carries basic auth built from the account and password values. The directories set
 * holds the collection paths this instance has already created, so repeated calls for the same
 * path send nothing. FolderSync calls putTemporary and then finish for each upload.
 */
package app.garvimex.push

import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FolderRemote(
    private val values: Map<String, String>,
    http: PushHttp
) {
    private val http = http.context(PushKind.MarkdownFolder, values)
    private val root = PushFields.default(
        values,
        "url",
        "https://dav.jianguoyun.com/dav/"
    ).toHttpUrl()
    private val folder = values.getValue("folder").split('/')
    private val directories = mutableSetOf<String>()

    fun directories(path: String = "") {
        val components = path.split('/').filter(String::isNotEmpty)
        // Each prefix of keys is one collection level. With folder notes and path a/b, the loop
        // visits notes, notes/a and notes/a/b, and each URL ends in a slash.
        val keys = folder + components
        keys.indices.forEach { index ->
            val key = keys.take(index + 1).joinToString("/")
            if (key in directories) return@forEach
            val target = root.newBuilder().apply {
                if (!root.encodedPath.endsWith('/')) addPathSegment("")
                keys.take(index + 1).forEach(::addPathSegment)
                addPathSegment("")
            }.build()
            // A 405 reply means the collection already exists.
            http.execute(
                Request.Builder().url(target).header("Authorization", Credentials.basic(values.getValue("account"), values.getValue("password"), Charsets.UTF_8)).method(
                    "",
                    ByteArray(0).toRequestBody()
                ).build(),
                setOf(405),
                false
            )
            // A level is cached only after the request call returns, so if the call throws, that
            // level is tried again next time.
            directories.add(key)
        }
    }

    fun putTemporary(path: String, content: String) {
        // For a bare name such as x.md the parent is empty, so only the folder levels are ensured.
        directories(path.substringBeforeLast('/', missingDelimiterValue = ""))
        http.execute(
            request(path).put(content.toRequestBody()).build()
        )
    }

    fun finish(part: String, target: String) {
        // If a HEAD finds the target, it is deleted first so the move lands on a free name.
        if (http.execute(request(target).head().build(), setOf(404), false).code != 404) delete(target)
        http.execute(
            request(part).header("Destination", url(target).toString()).header("Overwrite", "")
                .method("MOVE", null).build()
        )
    }

    fun delete(path: String) {
        http.execute(request(path).delete().build(), setOf(404), false)
    }

    private fun request(path: String) = Request.Builder().url(url(path))
        .header("Authorization", Credentials.basic(values.getValue("account"), values.getValue("password"), Charsets.UTF_8))

    /**
     * Path components go after the folder segments, with empty pieces dropped. A path ending in a
     * slash gives a URL ending in a slash.
     */
    private fun url(path: String) = root.newBuilder().apply {
        if (!root.encodedPath.endsWith('/')) addPathSegment("")
        (folder + path.split('/').filter(String::isNotEmpty)).forEach(::addPathSegment)
        if (path.endsWith('/')) addPathSegment("")
    }.build()
}
