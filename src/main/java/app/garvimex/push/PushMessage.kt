package app.garvimex.push

import app.garvimex.review.DailyReview
import org.json.JSONObject

/** A push message: a title, a markdown body, an optional deep link. */
data class PushMessage(
    val title: String,
    val body: String,
    val topic: PushTopic?,
    val deepLink: String?,
    val at: Long,
    /** The daily review rendered into the body, if any. */
    val review: DailyReview? = null,
    /** Daily memory payload, sent unchanged as the envelope. */
    val memory: JSONObject? = null,
    val memoryDate: String? = null,
    val memoryWithLines: Boolean = false,
) {
    /** The format-specific rendering; a review renders itself when it can. */
    fun rendered(format: PushFormat): String {
        // The review's own rendering wins. A null from pushBody falls back to the plain body.
        review?.let { exact -> exact.pushBody(format)?.let { return it } }
        return PushTransport.renderedBody(body, format)
    }

    /** The stored JSON form of this message. */
    fun json(): JSONObject =
        JSONObject()
            .put("title", title).put("body", body)
            .put("topic", topic?.name ?: JSONObject.NULL)
            .put("deepLink", deepLink ?: JSONObject.NULL)
            .put("at", at)
            .also { obj ->
                review?.let { obj.put("review", it.pushJson()) }
                memory?.let { obj.put("memory", it) }
                // memoryWithLines is stored only alongside memoryDate. Without a date, from()
                // reads it back as false.
                memoryDate?.let {
                    obj.put("memoryDate", it)
                    obj.put("memoryWithLines", memoryWithLines)
                }
            }

    /** The wire body: the JSON form with the rendered body, type, version and app. */
    fun envelope(format: PushFormat): JSONObject {
        // A memory payload is sent as a parsed copy, with no rendered body, type, version or app
        // added.
        memory?.let { exact -> return JSONObject(exact.toString()) }
        // The rendered body replaces the stored markdown body in the envelope.
        return json()
            .put("body", rendered(format))
            .put("type", when (topic) {
                PushTopic.DailyReview -> "daily_review"
                PushTopic.TodoReminder -> "todo_reminder"
                PushTopic.NewEvent -> "new_event"
                PushTopic.SkillCard -> "skill_card"
                PushTopic.DailyMemory -> "daily_memory"
                // A message without a topic is labelled as a test push.
                null -> "test"
            })
            .put("version", 1)
            .put("app", "garvimex")
    }

    companion object {
        /**
         * A missing title, body or at throws JSONException. A missing topic reads as "" and
         * becomes null.
         */
        fun from(json: JSONObject) = PushMessage(
            title = json.getString("title"),
            body = json.getString("body"),
            // An unknown topic is read as null rather than throwing.
            topic = PushTopic.entries.firstOrNull { it.name == json.optString("topic") },
            deepLink = if (json.isNull("deepLink")) null else json.getString("deepLink"),
            at = json.getLong("at"),
            review = json.optJSONObject("review")?.let(::reviewFromPushJson),
            memory = json.optJSONObject("memory"),
            memoryDate = if (json.isNull("memoryDate")) null else json.getString("memoryDate"),
            memoryWithLines = json.optBoolean("memoryWithLines", false),
        )
    }
}
