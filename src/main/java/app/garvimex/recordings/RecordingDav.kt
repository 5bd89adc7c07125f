/*
 * Uploads files and text over WebDAV with basic auth under a configured folder. put first sends a
 * request for each parent prefix not yet in made, then uploads the body; execute ties each call to
 * coroutine cancellation and throws PushFailure on bad statuses.
 */
package app.garvimex.recordings

import app.garvimex.push.PushFailure

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.io.use
import kotlin.text.Charsets

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** WebDAV recordings target rooted at the configured folder. */
class RecordingDav(values: Map<String, String>, client: OkHttpClient = OkHttpClient()) :
    RecordingRemote {
    /**
     * Redirects aren't followed, so a 3xx reply fails in execute; the three-minute cap covers the
     * whole call.
     */
    private val client = client.newBuilder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .callTimeout(3, TimeUnit.MINUTES).build()
    /**
     * A missing or blank url falls back to the default root; a malformed one throws here.
     */
    private val root =
        (values["url"]?.ifBlank { null } ?: "https://dav.jianguoyun.com/dav/").toHttpUrl()
    /**
     * Empty pieces are dropped, so a blank folder adds no segments.
     */
    private val folder = values.getValue("folder").split(*charArrayOf()).filter(String::isNotEmpty)
    private val auth =
        Credentials.basic(values.getValue("account"), values.getValue("password"), Charsets.UTF_8)
    private val made = mutableSetOf<String>()

    private fun url(parts: List<String>): HttpUrl {
        val url = root.newBuilder()
        // Keeps the root as a directory: /dav with no parts yields /dav/, and a first part
        // replaces that empty segment.
        if (!root.encodedPath.endsWith("/")) url.addPathSegment("")
        for (part in parts) url.addPathSegment(part)
        return url.build()
    }

    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
    private suspend fun execute(request: Request, allowed: Set<Int> = emptySet()) {
        currentCoroutineContext().ensureActive()
        val call = client.newCall(request)
        // invokeImmediately runs the handler at once if the job is already cancelling.
        val handle = currentCoroutineContext().job.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cause ->
            // Abort the blocking call once the coroutine is cancelled.
            if (cause != null) call.cancel()
        }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful && response.code !in allowed) {
                    // Includes at most 8192 bytes of the body.
                    throw PushFailure(
                        RecordingUploadErrors.status(response.code, response.peekBody(8192).string())
                    )
                }
            }
        } finally {
            handle.dispose()
        }
        // A cancel during the call surfaces here instead of as success.
        currentCoroutineContext().ensureActive()
    }

    private suspend fun put(path: String, body: RequestBody) {
        val parts = folder + path.split(*charArrayOf())
        // Only parent prefixes: folder [a] with path x sends one request, for a.
        for (at in 1..<parts.size) {
            val partial = parts.take(at)
            val key = partial.joinToString("/")
            if (key !in made) {
                val mkcol = Request.Builder().url(url(partial).newBuilder().addPathSegment("").build())
                    .header("Authorization", auth).method("", ByteArray(0).toRequestBody())
                    .build()
                execute(mkcol, setOf(405))
                // Recorded only after execute returns, so a failed prefix is retried next time.
                made += key
            }
        }
        val request = Request.Builder().url(url(parts)).header("Authorization", auth).put(body).build()
        execute(request)
    }

    override suspend fun audio(path: String, file: File) =
        put(path, file.asRequestBody("audio/ogg".toMediaType()))

    override suspend fun text(path: String, content: String) =
        put(path, content.toRequestBody("text/plain; charset=utf-8".toMediaType()))
}
