/*
 * Builds one day's memory export as a JSON object with a fixed header, the markdown, and a data
 * object holding the review, events, non-ignored items, skill cards and, optionally, transcript
 * lines. Events whose fields fail to convert are dropped one at a time and, when a PushTrace is
 * active, recorded there; other errors still propagate. The lineContext flag only changes how
 * voice-input metadata on each line is rendered.
 */
package app.garvimex.push

import app.garvimex.data.ReviewInput
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.envsound.EnvSoundPresentation
import app.garvimex.review.DailyReview
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillJson
import app.garvimex.transcribe.VoiceInputMetadata
import java.time.DateTimeException
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 导出一天的记忆 JSON；日期照传入的 date 写，不按本机时区重新推断当天。 */
fun dailyMemoryJson(date: LocalDate, generatedAt: Long, markdown: String, review: DailyReview?,
                    input: ReviewInput, cards: List<SkillCard>, lines: List<TranscriptLineEntity>?,
                    lineContext: Boolean = true): JSONObject = JSONObject()
    .put("type", "daily_memory")
    .put("version", 1)
    .put("app", "garvimex")
    .put("date", date.toString())
    .put("generatedAt", generatedAt)
    .put("markdown", markdown)
    .put("data", JSONObject()
        .put("review", review?.let { JSONObject().put("brief", it.brief).put("sections", it.pushJson().getJSONArray("sections")) } ?: JSONObject.NULL)
        .put("events", JSONArray(input.events.mapNotNull { event ->
            runCatching {
                // peopleJson is parsed as a JSON array here, so malformed text throws
                // JSONException and lands in the handler below.
                JSONObject().put("id", event.id).put("start", event.startAt).put("end", event.endAt)
                    .put("title", event.title).put("summary", EnvSoundPresentation.append(event.summary, event.id)).put("scene", event.scene)
                    .put("people", JSONArray(event.peopleJson)).put("important", event.important).put("starred", event.starred)
            }.getOrElse { e ->
                if (e is JSONException || e is IllegalArgumentException || e is ClassCastException || e is DateTimeException) {
                    // Only the last skipped event's exception name survives, because each skip
                    // overwrites it.
                    PushTrace.current()?.let { trace ->
                        trace.skipped.add("event:${event.id}")
                        trace.exception = e.javaClass.simpleName
                    }
                    // Returning null lets mapNotNull drop just this event instead of failing the
                    // whole export.
                    null
                } else throw e
            }
        }))
        .put("items", JSONArray(input.items.filter { it.status != "Ignored" }.map {
            // due prefers the timestamp over the free text, and writes JSON null when both are
            // missing.
            JSONObject().put("id", it.id).put("category", it.category).put("kind", it.kind ?: JSONObject.NULL).put("content", it.content)
                .put("due", it.dueAt ?: it.dueText ?: JSONObject.NULL).put("who", it.who ?: JSONObject.NULL).put("status", it.status)
        }))
        .put("cards", JSONArray(cards.map {
            JSONObject().put("skill", it.skillName).put("title", it.title).put("summary", it.summary).put("at", it.at)
                .put("values", SkillJson.values(it.values))
        }))
        .apply { lines?.let { ls -> put("lines", JSONArray(ls.map {
            // Speaker falls back from name to tag to a fixed placeholder; voice_input is added
            // only when the metadata reads as non-null.
            JSONObject().put("id", it.id).put("at", it.startAt).put("speaker", it.speakerName ?: it.speakerTag ?: "某人").put("text", it.text)
                .apply { VoiceInputMetadata.read(it.voiceInputJson)?.let { meta -> put("voice_input", VoiceInputMetadata.json(meta, lineContext)) } }
        })) } })
