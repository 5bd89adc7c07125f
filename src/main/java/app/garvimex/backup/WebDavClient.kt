/*
 * Talks to a WebDAV server over OkHttp to store, list, fetch and prune backup archives in one
 * current folder, while names with the legacy prefix resolve to an older folder that delete()
 * refuses to touch. Every call goes through request(), which attaches Basic credentials and turns
 * each non-2xx reply into a BackupFailure; callers compare its human text, most often the 404
 * text, to detect a missing folder. Listings come from a Depth 1 PROPFIND parsed by listFilesIn
 * and filtered through metadata(). Uploads write a uniquely named .part file first and MOVE it
 * into place. volumes() exposes the same folder as a VolumeStore for nested paths.
 */
package app.garvimex.backup

import android.util.Log
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** 有边界的当前堅果云客户端；旧版“回响备份”目录仅供只读遍历。 */
class WebDavClient(
    config: BackupConfig,
    appName: String,
    account: String,
    password: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(10, TimeUnit.MINUTES)
        .build(),
) {
    /**
     * Folder and name prefix constants; upload() only accepts names beginning with PREFIX followed
     * by a hyphen.
     */
    companion object {
        const val FOLDER = "Garvimex-Backup"
        const val DIARY_FOLDER = "Garvimex-Diary"
        const val PREFIX = "garvimex"
    }

    /**
     * The endpoint is parsed once; toHttpUrl throws IllegalArgumentException for anything that is
     * not an http or https URL, so construction fails early.
     */
    private val root = config.endpoint.toHttpUrl()
    private fun folder(name: String) = root.newBuilder().addPathSegment(name).addPathSegment("").build()
    private val directory = folder(FOLDER)
    private val legacyDirectory = folder("回响备份")
    private val legacyPrefix = "回响-"
    /**
     * Built once with UTF-8 so non-ASCII account names or passwords encode consistently, then
     * reused on every request.
     */
    private val auth = Credentials.basic(account, password, Charsets.UTF_8)

    /**
     * Callers treat a null result as "not a backup name"; bytes defaults to 0 when only the name
     * is being validated.
     */
    internal fun metadata(name: String, bytes: Long = 0) = BackupNames.metadata(name, bytes)
    private fun url(name: String): HttpUrl {
        // Names starting with the legacy prefix go to the old folder; everything else, including
        // .part and .probe names, goes to the current one.
        val base = if (name.startsWith(legacyPrefix)) legacyDirectory else directory
        return base.newBuilder().addPathSegment(name).build()
    }

    /**
     * Runs synchronously on the calling thread. On success the caller owns the open Response and
     * must close it; on failure it is closed here before throwing.
     */
    private fun request(method: String, url: HttpUrl, body: RequestBody? = null, headers: Map<String, String> = emptyMap()): Response {
        val builder = Request.Builder().url(url).header("Authorization", auth).method(method, body)
        headers.forEach { (key, value) -> builder.header(key, value) }
        val response = client.newCall(builder.build()).execute()
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            // Only the last two path segments are logged, so host and credentials stay out of the
            // log.
            Log.w("GarvimexBackup", "坚果云拒绝: $method ${url.pathSegments.takeLast(2).joinToString("/")} → HTTP $code")
            // With redirects disabled in the default client, a 3xx reply lands in the else branch.
            // The 404 message doubles as the marker callers match to detect a missing folder.
            throw when (code) {
                401, 403 -> BackupFailure("账号或应用密码不对")
                404 -> BackupFailure("备份目录不存在")
                507 -> BackupFailure("坚果云空间不足")
                // Timeouts, rate limiting and server errors are flagged retryable.
                408, 429, in 500..599 -> BackupFailure("坚果云暂时不可用", true)
                else -> BackupFailure("坚果云操作失败")
            }
        }
        return response
    }

    /**
     * Probes with a listing; only a 404 triggers MKCOL, while other failures such as bad
     * credentials propagate unchanged.
     */
    fun ensureDirectory() {
        try {
            listIn(directory)
        } catch (error: BackupFailure) {
            if (error.human != "备份目录不存在") throw error
            request("MKCOL", directory).close()
        }
    }

    /**
     * backups() is newest first, so this returns names oldest first.
     */
    fun list(): List<String> = backups().reversed().map { it.name }
    private fun backupsQuiet(url: HttpUrl): List<RemoteBackup> = try {
        listIn(url)
    } catch (error: BackupFailure) {
        if (error.human != "备份目录不存在") throw error
        emptyList()
    }
    fun backups(): List<RemoteBackup> {
        // Any failure reading the legacy folder is swallowed, whereas the current folder only
        // tolerates 404.
        val files = backupsQuiet(directory) + runCatching { backupsQuiet(legacyDirectory) }.getOrDefault(emptyList())
        // Timestamp, then name, both descending, so equal timestamps still give a stable order.
        return files.sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name })
    }

    private fun listIn(directory: HttpUrl): List<RemoteBackup> {
        // Drops entries whose name would route to the other folder, e.g. a legacy-prefixed file
        // found inside the current folder.
        return listFilesIn(directory).mapNotNull { file ->
            metadata(file.path, file.bytes)?.takeIf { this.directory(it.name) == directory }
        }.sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name })
    }

    fun volumes(): VolumeStore = object : VolumeStore {
        private fun target(path: String): HttpUrl {
            // Accepts either a path volumePath approves or a bare name metadata recognizes;
            // anything else throws IllegalArgumentException before any request.
            require(volumePath(path) || !path.contains('/') && metadata(path) != null)
            // Bare backup names reuse url(), so the legacy prefix still selects the old folder.
            if (!path.contains('/') && metadata(path) != null) return url(path)
            // Nested paths are built segment by segment, so "objects/ab" becomes
            // .../Garvimex-Backup/objects/ab with each part percent-encoded.
            return path.split('/').fold(directory.newBuilder()) { builder, part ->
                builder.addPathSegment(part)
            }.build()
        }

        // Returns true when the action succeeded and false only on a 404; other failures
        // propagate.
        private fun missing(action: () -> Unit): Boolean = try {
            action()
            true
        } catch (error: BackupFailure) {
            if (error.human != "备份目录不存在") throw error
            false
        }

        // Only the first segment's folder is checked and created, e.g. "history/x" ensures
        // history/ exists; a bare name needs nothing.
        private fun parents(path: String) {
            if (!path.contains('/')) return
            val parent = directory.newBuilder().addPathSegment(path.substringBefore('/')).addPathSegment("").build()
            // Depth 0 checks the folder itself without listing its children.
            if (!missing { request("PROPFIND", parent, "".toRequestBody(), mapOf("Depth" to "0")).close() }) {
                request("MKCOL", parent).close()
            }
        }

        // Streams in 64 KiB chunks and returns false if the file is absent on the server.
        override fun read(path: String, target: File): Boolean = missing {
            request("GET", target(path)).use { response ->
                response.body!!.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            total += count
                            // Throws IllegalArgumentException once more than 2 GiB has arrived.
                            require(total <= 2L * 1024 * 1024 * 1024)
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }
        }
        // HEAD avoids downloading the body; true means a 2xx reply.
        override fun exists(path: String): Boolean = missing { request("HEAD", target(path)).close() }
        override fun put(path: String, source: File) {
            parents(path)
            val destination = target(path)
            // The upload goes to a unique sibling such as "x.<uuid>.part" and is then moved over
            // the destination, so readers never see a half-written file.
            val temporary = destination.newBuilder()
                .setPathSegment(destination.pathSegments.lastIndex, "${destination.pathSegments.last()}.${UUID.randomUUID()}.part")
                .build()
            // After a successful move the cleanup DELETE in finally finds nothing and its failure
            // is ignored; it only matters when PUT or MOVE failed.
            try {
                request("PUT", temporary, source.asRequestBody()).close()
                try {
                    request("MOVE", temporary, headers = mapOf("Destination" to destination.toString(), "Overwrite" to "T")).close()
                } catch (error: BackupFailure) {
                    // If the overwriting MOVE fails but the destination exists, the old copy is
                    // deleted and the move retried without overwrite; if the destination is absent
                    // the original error is rethrown.
                    if (!exists(path)) throw error
                    request("DELETE", destination).close()
                    request("MOVE", temporary, headers = mapOf("Destination" to destination.toString(), "Overwrite" to "F")).close()
                }
            } finally { runCatching { request("DELETE", temporary).close() } }
        }
        // Deleting a missing path is not an error.
        override fun delete(path: String) { missing { request("DELETE", target(path)).close() } }
        override fun copy(from: String, to: String) {
            parents(to)
            // Server-side COPY with overwrite; only the destination's first-level parent is
            // created beforehand.
            request("COPY", target(from), headers = mapOf("Destination" to target(to).toString(), "Overwrite" to "T")).close()
        }
        // Recognized backup names from the current folder first, then the legacy one, each newest
        // first; a missing folder yields nothing, other failures propagate.
        override fun legacy(): List<String> {
            fun known(folder: HttpUrl): List<RemoteBackup> = try {
                listIn(folder)
            } catch (error: BackupFailure) {
                if (error.human != "备份目录不存在") throw error
                emptyList()
            }
            return listOf(directory, legacyDirectory)
                .flatMap { folder -> known(folder).map { it.name } }
        }
        override fun files(directory: String): List<VolumeFile> {
            // Only these two subfolders may be listed.
            require(directory == "history" || directory == "objects")
            // Qualified because the parameter shadows the folder property.
            val folder = this@WebDavClient.directory.newBuilder().addPathSegment(directory).addPathSegment("").build()
            // Listed names are relative to the subfolder, so "ab" becomes "objects/ab" before the
            // volumePath check and is returned in that form.
            return try { listFilesIn(folder).filter { volumePath("$directory/${it.path}") }.map { it.copy(path = "$directory/${it.path}") } }
            catch (error: BackupFailure) { if (error.human != "备份目录不存在") throw error; emptyList() }
        }
    }

    /**
     * Same prefix routing as url(), returning the folder instead of a file URL.
     */
    private fun directory(name: String) = if (name.startsWith(legacyPrefix)) legacyDirectory else directory

    /**
     * Collects plain files directly inside the folder, keyed by last path segment, so a repeated
     * href keeps its first position but its last values.
     */
    private fun listFilesIn(directory: HttpUrl): List<VolumeFile> {
        request("PROPFIND", directory, "".toRequestBody(), mapOf("Depth" to "1")).use { response ->
            val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
            val files = LinkedHashMap<String, VolumeFile>()
            response.body!!.byteStream().use { input ->
                parser.setInput(input, "UTF-8")
                // Counts every token, text and whitespace included, not only elements.
                var tags = 0
                var href: String? = null
                var collection = false
                var size = 0L
                var modified = 0L
                var inResponse = false
                var inPropstat = false
                var okResponse = false
                var okPropstat = false
                var currentSize = 0L
                var currentModified = 0L
                while (true) {
                    val event = parser.nextToken()
                    tags++
                    // 限制节点数量并拒绝 DTD，防止恶意响应
                    require(tags < 200_000)
                    require(event != XmlPullParser.DOCDECL)
                    if (event == XmlPullParser.END_DOCUMENT) break
                    if (event == XmlPullParser.START_TAG && parser.namespace == "DAV:") {
                        // Only DAV-namespace elements matter; a response resets all per-file state
                        // and a propstat resets its own values, so a failed propstat cannot leak
                        // into the file.
                        when (parser.name) {
                            "response" -> { inResponse = true; href = null; collection = false; okResponse = false; size = 0; modified = 0 }
                            "propstat" -> { inPropstat = true; okPropstat = false; currentSize = 0; currentModified = 0 }
                            "href" -> if (inResponse) href = parser.nextText()
                            "status" -> if (inResponse) {
                                // Matches status lines such as "HTTP/1.1 200 OK"; inside a
                                // propstat it decides whether those properties count, otherwise it
                                // is the response's own status.
                                val ok = parser.nextText().contains(" 200 ")
                                if (inPropstat) okPropstat = ok else okResponse = ok
                            }
                            "collection" -> if (inResponse) collection = true
                            "getcontentlength" -> if (inResponse) currentSize = parser.nextText().toLongOrNull()?.coerceAtLeast(0) ?: 0
                            "getlastmodified" -> if (inResponse) currentModified = runCatching {
                                // Expects the RFC 1123 form; an unparsable date becomes 0 instead
                                // of failing the listing.
                                ZonedDateTime.parse(parser.nextText(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                            }.getOrDefault(0)
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.namespace == "DAV:") {
                        when (parser.name) {
                            "propstat" -> {
                                inPropstat = false
                                if (okPropstat) {
                                    // Across successful propstats the largest size and latest time
                                    // win, and any successful propstat marks the response usable.
                                    size = maxOf(size, currentSize)
                                    modified = maxOf(modified, currentModified)
                                    okResponse = true
                                }
                            }
                            "response" -> {
                                // Hrefs are usually absolute paths, so resolving against the
                                // folder URL yields a full URL whose host and scheme can be
                                // compared.
                                val resolved = href?.let { directory.resolve(it) }
                                val path = resolved?.pathSegments?.lastOrNull()
                                // Compares everything but the last segment: folder [dav,
                                // Garvimex-Backup, ""] and file [dav, Garvimex-Backup, a.zip] both
                                // reduce to [dav, Garvimex-Backup], which keeps direct children
                                // and drops deeper or foreign entries.
                                val sameDirectory = resolved != null && resolved.scheme == directory.scheme &&
                                    resolved.host == directory.host && resolved.port == directory.port &&
                                    resolved.pathSegments.dropLast(1) == directory.pathSegments.dropLast(1)
                                // The folder's own entry is excluded because it is a collection
                                // and its last segment is empty.
                                if (!collection && okResponse && !path.isNullOrEmpty() && sameDirectory) {
                                    files[path] = VolumeFile(path, size, modified)
                                }
                                inResponse = false
                            }
                        }
                    }
                }
            }
            return files.values.toList()
        }
    }

    fun upload(file: File, name: String) {
        // Only recognized names starting with "garvimex-" are accepted.
        require(metadata(name) != null && name.startsWith("$PREFIX-"))
        val temp = "$name.${UUID.randomUUID()}.part"
        try {
            request("PUT", url(temp), file.asRequestBody()).close()
            // Overwrite F means an existing backup of the same name is never replaced; the refused
            // MOVE surfaces as a BackupFailure.
            request("MOVE", url(temp), headers = mapOf("Destination" to url(name).toString(), "Overwrite" to "F")).close()
        } finally {
            // After a successful MOVE the temporary file is gone, so this quietly fails; it only
            // removes leftovers from a failed upload.
            runCatching { delete(temp) }
        }
    }

    /**
     * Creates the diary folder on first use, then writes one Markdown file per day named from
     * LocalDate's ISO form, yyyy-MM-dd.md; a later upload for the same day replaces it.
     */
    fun uploadDiary(date: LocalDate, markdown: String) {
        val diary = root.newBuilder().addPathSegment(DIARY_FOLDER).addPathSegment("").build()
        try {
            request("PROPFIND", diary, "".toRequestBody(), mapOf("Depth" to "0")).close()
        } catch (error: BackupFailure) {
            if (error.human != "备份目录不存在") throw error
            request("MKCOL", diary).close()
        }
        request("PUT", diary.newBuilder().addPathSegment("$date.md").build(), markdown.toRequestBody("text/markdown; charset=utf-8".toMediaType())).close()
    }

    /**
     * Prunes only the current folder: BackupRetention.names picks names to keep from the
     * newest-first list and every other entry is deleted one by one. With 5 listed backups and 3
     * kept names, 2 DELETEs are sent and 3 is returned.
     */
    fun retain(count: Int): Int {
        require(count > 0)
        val backups = listIn(directory)
        val keep = BackupRetention.names(backups, count)
        backups.filterNot { it.name in keep }.forEach { delete(it.name) }
        return backups.count { it.name in keep }
    }

    fun delete(name: String) {
        // Legacy-prefixed names fail with IllegalArgumentException before any request.
        require(!name.startsWith(legacyPrefix)) { "旧备份目录只读" }
        request("DELETE", url(name)).close()
    }

    /**
     * Copies the whole body into destination, replacing its contents.
     */
    fun download(name: String, destination: File) {
        require(metadata(name) != null) { "备份文件名无效" }
        request("GET", url(name)).use { response -> response.body!!.byteStream().use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        } }
    }

    /**
     * Checks credentials, folder creation and write access by uploading and deleting an empty
     * probe; the dot-prefixed name routes to the current folder, and on PUT failure the probe is
     * deleted best effort and the original error rethrown.
     */
    fun testWrite() {
        ensureDirectory()
        val name = ".probe-${UUID.randomUUID()}.part"
        try { request("PUT", url(name), ByteArray(0).toRequestBody()).close() } catch (error: Exception) { runCatching { delete(name) }; throw error }
        delete(name)
    }
}

/**
 * BackupFailure passes through, I/O errors such as OkHttp network failures and timeouts become a
 * retryable network failure, and anything else becomes a generic failure.
 */
internal fun Exception.backupError(): BackupFailure = when (this) {
    is BackupFailure -> this
    is IOException -> BackupFailure("网络不通", retryable = true)
    else -> BackupFailure("备份处理失败，请重试")
}
