/*
 * Publishes a push message as a page in a Notion database. The public send first finds and caches
 * the database's title property. For memory messages it then archives every page that already has
 * the same dated title, so each date keeps one current page. The body becomes Notion blocks
 * through the companion helpers and is sent in batches of at most 90. All HTTP calls go through
 * the private send, which turns any status other than 200 into a PushFailure.
 */
package app.garvimex.push

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a digest into a Notion database: finds the database's title
 * property and creates a page with that title plus the body as blocks.
 */
internal class NotionPush(
    private val http: PushHttp,
) {
    /** Database and token hash → the database's title property, discovered once per process. */
    private val titles = ConcurrentHashMap<String, String>()

    /**
     * Synchronized, so two sends on one instance cannot interleave their archive and create steps.
     */
    @Synchronized
    fun send(
        values: Map<String, String>,
        format: PushFormat,
        message: PushMessage,
        archiveOnly: Boolean = false,
    ) = http.context(PushKind.Notion, values).let { client ->
        val database = PushFields.databaseId(values.getValue("databaseId"))
        // The token is keyed by its SHA-256 hex digest, so the cache never holds the raw token and
        // each token gets its own entry.
        val tokenHash =
            MessageDigest
                .getInstance("SHA-256")
                .digest(values.getValue("token").toByteArray())
                .joinToString("") { "%02x".format(it) }
        val titleProperty =
            titles.getOrPut("$database:$tokenHash") {
                // A failed lookup throws out of getOrPut, so nothing is cached and the next send
                // tries again.
                val retrieved = send(values, client, "databases/$database")
                val properties = responseJson { retrieved.getJSONObject("properties") }
                // The first property whose type is "title" is used; a database with none fails.
                properties
                    .keys()
                    .asSequence()
                    .firstOrNull { name -> responseJson { properties.getJSONObject(name).optString("type") } == "title" }
                    ?: throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
            }
        val memory = message.memory
        // Memory pages are titled by their date plus a fixed suffix; other titles are cut to 2000
        // characters.
        val title = memory?.getString("date")?.plus(" 的记忆文档") ?: message.title.truncate(2000)
        if (memory != null) {
            val existing = mutableListOf<String>()
            var cursor: String? = null
            // Pages through every exact title match, collecting their ids before any page is
            // archived.
            do {
                val query =
                    JSONObject()
                        .put("page_size", 10)
                        .put(
                            "filter",
                            JSONObject()
                                .put("property", titleProperty)
                                .put("title", JSONObject().put("equals", title)),
                        ).apply { cursor?.let { put("start_cursor", it) } }
                val queried = send(values, client, "databases/$database/query", "POST", query)
                val results = responseJson { queried.getJSONArray("results") }
                repeat(results.length()) { index ->
                    existing += responseJson { results.getJSONObject(index).getString("id") }
                }
                val hasMore = queried.optBoolean("has_more")
                // The org.json optString call returns the text "null" for a JSON null, so that
                // value counts as no cursor.
                val next = queried.optString("next_cursor").takeIf { hasMore && it.isNotBlank() && it != "null" }
                // A result that claims more pages but gives no new cursor would loop forever, so
                // it fails instead.
                if (hasMore && (next == null || next == cursor)) {
                    throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
                }
                cursor = next
            } while (cursor != null)
            existing.forEach { id ->
                send(values, client, "pages/$id", "PATCH", JSONObject().put("archived", true))
            }
        }
        // With archiveOnly the call stops here, after old pages are archived and before anything
        // is created.
        if (archiveOnly) return@let
        val paragraphs =
            if (memory != null) {
                blocks(memory.getString("markdown"), styled = true)
            } else {
                // Any format other than Text is rendered as Markdown but added as plain
                // paragraphs. The list is capped at 90 here, so only memory bodies can reach the
                // append step below.
                blocks(message.rendered(if (format != PushFormat.Text) PushFormat.Markdown else format), styled = false).take(90)
            }
        val created =
            send(
                values,
                client,
                "pages",
                "POST",
                JSONObject()
                    .put("parent", JSONObject().put("database_id", database))
                    .put("properties", JSONObject().put(titleProperty, JSONObject().put("title", rich(title))))
                    .put("children", JSONArray(paragraphs.take(90))),
            )
        // For example, 200 blocks are sent as 90 with the page, then as batches of 90 and 20.
        if (paragraphs.size > 90) {
            val pageID = responseJson { created.getString("id") }
            paragraphs.drop(90).chunked(90).forEach { batch ->
                send(values, client, "blocks/$pageID/children", "PATCH", JSONObject().put("children", JSONArray(batch)))
            }
        }
    }

    /**
     * Here the http parameter is the client from http.context and hides the field. The JSON body
     * is attached only when one is given.
     */
    private fun send(
        values: Map<String, String>,
        http: PushHttp,
        path: String,
        method: String = "GET",
        json: JSONObject? = null,
    ): JSONObject {
        val response =
            http.execute(
                Request
                    .Builder()
                    .url("https://api.notion.com/v1/$path")
                    .header("Authorization", "Bearer ${values.getValue("token")}")
                    .header("Notion-Version", "2022-06-28")
                    .method(method, json?.body())
                    .build(),
            )
        if (response.code != 200) {
            throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
        }
        return response.json()
    }

    companion object {
        /** A single plain-text rich-text run. */
        private fun rich(text: String) =
            JSONArray().put(
                JSONObject().put("type", "text").put("text", JSONObject().put("content", text)),
            )

        /** Turns non-blank lines into Notion blocks; with [styled], Markdown headings, bullets and quotes are kept. */
        internal fun blocks(
            markdown: String,
            styled: Boolean,
        ) = markdown
            .lines()
            .filter { it.isNotBlank() }
            .flatMap { raw ->
                val (type, text) =
                    when {
                        !styled -> "paragraph" to raw
                        raw.startsWith("### ") -> "heading_3" to raw.drop(4)
                        raw.startsWith("## ") -> "heading_2" to raw.drop(3)
                        // A marker must be followed by a space: "## Plan" becomes heading_2
                        // "Plan", while "##Plan" stays a paragraph.
                        raw.startsWith("# ") -> "heading_1" to raw.drop(2)
                        raw.startsWith("- ") || raw.startsWith("* ") -> "bulleted_list_item" to raw.drop(2)
                        raw.startsWith("> ") -> "quote" to raw.drop(2)
                        else -> "paragraph" to raw
                    }
                // Text longer than 2000 characters becomes several blocks of the same type, so
                // there can be more blocks than lines.
                splitText(text, 2000).map { chunk ->
                    JSONObject().put("object", "block").put("type", type).put(type, JSONObject().put("rich_text", rich(chunk)))
                }
            }

        private fun splitText(
            text: String,
            limit: Int,
        ): List<String> {
            val chunks = mutableListOf<String>()
            var start = 0
            while (start < text.length) {
                var end = minOf(start + limit, text.length)
                // The cut moves back one character if it would split a surrogate pair. For
                // example, a high surrogate at the 2000th position makes the chunk 1999 characters
                // long.
                if (end < text.length && text[end - 1].isHighSurrogate()) end--
                chunks += text.substring(start, end)
                start = end
            }
            // Empty text still gives one empty chunk, so every line yields at least one block.
            return chunks.ifEmpty { listOf("") }
        }
    }
}
