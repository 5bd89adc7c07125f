/*
 * Fetches an update manifest, then downloads the artifact it describes, trying each configured
 * source in turn. check queries the stable list and, when enabled, the preview list, and keeps the
 * manifest with the higher versionCode. download resumes a partial file with HTTP Range requests
 * and verifies its size and SHA-256. If verification fails, it deletes the file and runs one more
 * round with the source order reversed. transfer does the per-source work, and the target file's
 * length is the state that carries resume offsets from one attempt to the next.
 */
package app.garvimex.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Manifest-first, artifact-next client with offset resume and a second-source retry. */
class UpdateRemote(
    private val sources: List<UpdateSource> = emptyList(),
    private val log: (String) -> Unit = {},
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val previewSources: List<UpdateSource> = emptyList(),
) {
    // Manifest checks add a 15-second limit on the whole call on top of the shared connect and
    // read timeouts; downloads use the client without that limit.
    private val checks = client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()

    // Throws sources_not_configured only when neither list can be queried. A failing channel
    // becomes null, so one working channel is enough: stable 120 with preview failing yields 120,
    // and stable 120 with preview 125 yields 125.
    fun check(previewEnabled: Boolean = false): UpdateManifest {
        if (sources.isEmpty() && (!previewEnabled || previewSources.isEmpty())) {
            throw UpdateFailure("煜办暂未配置更新源", "sources_not_configured")
        }
        val stable =
            sources.takeIf { it.isNotEmpty() }
                ?.let { runCatching { checkChannel(it, preview = false) }.getOrNull() }
        val preview =
            if (previewEnabled && previewSources.isNotEmpty()) {
                runCatching { checkChannel(previewSources, preview = true) }.getOrNull()
            } else {
                null
            }
        return listOfNotNull(stable, preview).maxByOrNull { it.versionCode }
            ?: throw UpdateFailure("连不上更新服务器，稍后再试", "sources_exhausted")
    }

    // Returns the manifest from the first source that succeeds; each failure is logged and the
    // next source is tried.
    private fun checkChannel(order: List<UpdateSource>, preview: Boolean): UpdateManifest {
        for (source in order) {
            val started = System.nanoTime()
            try {
                val manifest =
                    checks.newCall(Request.Builder().url(source.manifestUrl).build()).execute().use { response ->
                        if (!response.isSuccessful) throw UpdateTransportError("http_${response.code}")
                        val body = response.body ?: throw UpdateTransportError("empty_body")
                        val bytes =
                            body.byteStream().use { input ->
                                val buffer = ByteArrayOutputStream()
                                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                                // Reads at most MAX_MANIFEST + 1 bytes, since the loop stops once
                                // the buffer passes the cap. A 300 KB body leaves 262145 bytes,
                                // and the require below rejects it.
                                while (buffer.size() <= MAX_MANIFEST) {
                                    val count = input.read(chunk, 0, minOf(chunk.size, MAX_MANIFEST + 1 - buffer.size()))
                                    if (count < 0) break
                                    buffer.write(chunk, 0, count)
                                }
                                buffer.toByteArray()
                            }
                        require(bytes.size <= MAX_MANIFEST)
                        // A manifest flagged preview that comes from the stable list fails the
                        // require and counts as that source failing; the copy records which
                        // channel produced it.
                        UpdateManifest.parse(String(bytes, Charsets.UTF_8)).also { require(preview || !it.preview) }
                            .copy(previewSource = preview)
                    }
                log("check source=${source.name} code=${manifest.versionCode} ms=${elapsed(started)} result=ok")
                return manifest
            } catch (exception: Exception) {
                log("check source=${source.name} ms=${elapsed(started)} failure=${reason(exception)}")
            }
        }
        throw UpdateFailure("连不上更新服务器，稍后再试", "sources_exhausted")
    }

    // previewSource defaults from the version string and selects which source list serves the
    // artifact.
    fun download(
        asset: UpdateAsset,
        version: String,
        target: File,
        incremental: Boolean,
        previewSource: Boolean = version.contains("-preview."),
        progress: (Long) -> Unit,
    ) {
        val order = if (previewSource) previewSources else sources
        // A file longer than the expected size cannot be a valid prefix, so it is removed before
        // any resume.
        if (target.length() > asset.size) {
            kotlin.check(target.delete())
        }
        // The first round uses the list order and the second reverses it; a file that is already
        // full length skips transfer and goes straight to hashing.
        repeat(2) { attempt ->
            try {
                if (target.length() != asset.size) {
                    transfer(asset, version, target, incremental, if (attempt == 0) order else order.reversed(), progress)
                }
                if (target.length() == asset.size && updateSha256(target) == asset.sha256) {
                    progress(asset.size)
                    log("verify incremental=$incremental bytes=${target.length()} attempt=$attempt result=ok")
                    return
                }
            } catch (failure: UpdateFailure) {
                // size_mismatch is handled like a bad hash: the file is deleted and the next round
                // restarts from zero, while any other UpdateFailure propagates.
                if (failure.reason != "size_mismatch") throw failure
            }
            kotlin.check(!target.exists() || target.delete())
            log("verify incremental=$incremental attempt=$attempt failure=sha256_or_size")
        }
        // Reached only after both rounds end with a deleted file.
        throw UpdateFailure("下载的安装包不完整，稍后再试", "sha256_mismatch")
    }

    private fun transfer(
        asset: UpdateAsset,
        version: String,
        target: File,
        incremental: Boolean,
        order: List<UpdateSource>,
        progress: (Long) -> Unit,
    ) {
        for (source in order) {
            // Each source gets two tries, and offset is re-read each time, so bytes written by a
            // failed first try are resumed by the second.
            repeat(2) {
                val started = System.nanoTime()
                val offset = target.length()
                try {
                    // When asset.url is set, every source fetches that same address.
                    val artifact = asset.url ?: source.artifactUrl(version, asset.file)
                    // Identity encoding keeps response byte counts equal to file bytes, so offsets
                    // and lengths line up.
                    val request =
                        Request.Builder()
                            .url(artifact)
                            .header("Accept-Encoding", "identity")
                            .apply { if (offset > 0) header("Range", "bytes=$offset-") }
                            .build()
                    client.newCall(request).execute().use { response ->
                        if (response.code != 200 && response.code != 206) {
                            throw UpdateTransportError("http_${response.code}")
                        }
                        // A 200 means the server ignored the Range, so the file is rewritten from
                        // zero; a 206 appends.
                        val append = response.code == 206
                        if (append) {
                            val match = response.header("Content-Range")?.let(RANGE::matchEntire)
                            val values = match?.groupValues?.drop(1)?.map { it.toLongOrNull() }
                            // Content-Range must match exactly: at offset 4096 of a 10000-byte
                            // asset it must read "bytes 4096-9999/10000".
                            if (values != listOf(offset, asset.size - 1, asset.size)) {
                                throw UpdateTransportError("invalid_range")
                            }
                        }
                        var bytes = if (append) offset else 0L
                        val body = response.body ?: throw UpdateTransportError("empty_body")
                        // A declared length must equal the bytes still missing; an unknown length
                        // (-1) skips this check and relies on the read loop.
                        if (body.contentLength() >= 0 && body.contentLength() != asset.size - bytes) {
                            throw UpdateFailure("下载的安装包不完整，稍后再试", "size_mismatch")
                        }
                        FileOutputStream(target, append).use { output ->
                            body.byteStream().use { input ->
                                val chunk = ByteArray(65_536)
                                progress(bytes)
                                while (true) {
                                    val count = input.read(chunk)
                                    if (count < 0) break
                                    // Refuses any chunk that would push the file past asset.size.
                                    if (count > asset.size - bytes) {
                                        throw UpdateFailure("下载的安装包不完整，稍后再试", "size_mismatch")
                                    }
                                    output.write(chunk, 0, count)
                                    bytes += count
                                    progress(bytes)
                                }
                            }
                            // Syncs to disk before download reads the length and hashes the file.
                            output.fd.sync()
                        }
                        // A short body is a transport error, so the next try resumes from the new
                        // file length.
                        if (bytes != asset.size) throw UpdateTransportError("truncated")
                    }
                    log("download source=${source.name} incremental=$incremental offset=$offset bytes=${target.length()} ms=${elapsed(started)} result=ok")
                    return
                } catch (exception: Exception) {
                    log("download source=${source.name} incremental=$incremental offset=$offset bytes=${target.length()} ms=${elapsed(started)} failure=${reason(exception)}")
                    // UpdateFailure (size_mismatch) aborts every remaining source at once; other
                    // exceptions fall through to the next try or source.
                    if (exception is UpdateFailure) throw exception
                }
            }
        }
        throw UpdateFailure("连不上更新服务器，稍后再试", "download_sources_exhausted")
    }

    companion object {
        /**
         * Manifest size cap, 256 KiB.
         */
        private const val MAX_MANIFEST = 256 * 1024
        /**
         * Captures the first byte, last byte and total from a Content-Range header.
         */
        private val RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
    }
}

/**
 * Whole milliseconds since a System.nanoTime start, truncated.
 */
fun elapsed(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

/**
 * Short log tag: the failure's reason or detail, otherwise the exception's simple class name.
 */
fun reason(e: Exception): String =
    when (e) {
        is UpdateFailure -> e.reason
        is UpdateTransportError -> e.detail
        else -> e.javaClass.simpleName
    }
