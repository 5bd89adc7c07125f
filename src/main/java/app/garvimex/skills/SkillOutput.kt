/*
 * Turns a model's JSON reply into card rows for one skill and date. parse strips code fences,
 * reads the "cards" array and converts each card's "values" per field type through value. It drops
 * any card that is missing a required field, a title or an entity, or whose end comes before its
 * start. Quote and evidence references resolve against input.lines, and their line ids merge into
 * evidenceJson. Other failures surface as LlmException with LlmError.Format.
 */
package app.garvimex.skills

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime

/**
 * 解析模型输出的 cards JSON，校验字段类型/必填/ref，拼成待存的数据。
 */
object SkillOutput {

    /**
     * rows may be empty; reason then explains why, taken from nothing_reason or a default text.
     */
    data class Parsed(val rows: List<SkillCardRow>, val reason: String)

    fun parse(
        content: String,
        skill: Skill,
        date: LocalDate,
        input: SkillInput,
        now: Long,
        manual: Boolean,
    ): Parsed {
        try {
            // "```json" is removed before "```", otherwise a leftover "json" would break
            // JSONObject.
            val clean = content.trim()
                .removePrefix("```json").removePrefix("```").removeSuffix("```")
            val obj = JSONObject(clean)
            val cards = obj.getJSONArray("cards")
            val rows = mutableListOf<SkillCardRow>()
            for (item in cards.elements()) {
                // A non-object element fails the whole reply instead of skipping one card.
                val c = item as? JSONObject ?: throw LlmException(LlmError.Format)
                val card = c
                // 字段完整性：必填字段为空则丢弃该卡片。
                val rawFields = c.getJSONObject("values")
                // typed holds an entry for every declared field, so getValue below cannot miss.
                val typed = skill.fields.associate { f ->
                    f.key to value(f.type, rawFields.opt(f.key), input)
                }
                if (skill.fields.any { it.required && empty(typed.getValue(it.key)) }) continue
                val title = card.nullString("title") ?: continue
                // 每天一张的卡片以日期作 entity；其余卡片缺 entity 则丢弃。
                val entity = (if (skill.maxCardsPerDay == 1) date.toString()
                    else card.nullString("entity")) ?: continue
                val startAt = if (skill.maxCardsPerDay == 1) {
                    // 每天一张的卡片：取触发时刻、当前时间、当天最后一分钟中最早的一个，
                    // 保证落在当天之内。
                    val anchor = (skill.trigger as? SkillTrigger.Daily)
                        ?.let { date.atTime(it.minutes / 60, it.minutes % 60)
                            .atZone(SKILL_ZONE).toInstant().toEpochMilli() }
                    val dayEnd = date.plusDays(1).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli() - 60_000
                    // Trigger 08:30 and now 20:00 gives 08:30; a manual run at 07:00 gives 07:00.
                    // Without a Daily trigger, the earlier of now and 23:59 of that date is used.
                    minOf(anchor ?: now, minOf(now, dayEnd))
                } else {
                    // Multi-card skills need "at"; if it is missing or unparsable, the whole reply
                    // becomes a Format error.
                    date.atTime(LocalTime.parse(c.getString("at")))
                        .atZone(SKILL_ZONE).toInstant().toEpochMilli()
                }
                val end = c.nullString("end")?.let {
                    // end is placed on the same date, so an end past midnight falls before the
                    // start and the card is dropped.
                    date.atTime(LocalTime.parse(it))
                        .atZone(SKILL_ZONE).toInstant().toEpochMilli()
                }
                // 结束时间早于开始时间的卡片丢弃。
                if (end != null && end < startAt) continue
                val evidence = refs(c.optJSONArray("evidence"), input)
                val quoteIds = typed.values.flatMap { v -> v.quotes.mapNotNull { it.lineId } }
                // distinct keeps first-seen order, with evidence ids ahead of quote ids.
                val refIds = (evidence + quoteIds).distinct()
                rows += SkillCardRow(
                    skillId = skill.id,
                    skillVersion = skill.version,
                    skillName = skill.name,
                    icon = skill.icon,
                    date = date.toEpochDay(),
                    entity = entity,
                    at = startAt,
                    endAt = end,
                    title = title,
                    summary = card.optString("summary"),
                    fieldsJson = SkillJson.fields(skill.fields).toString(),
                    valuesJson = SkillJson.values(typed).toString(),
                    evidenceJson = JSONArray(refIds).toString(),
                    generatedAt = now,
                    manual = manual,
                )
            }
            val reason = obj.nullString("nothing_reason") ?: "没有符合要求的内容"
            return Parsed(rows, reason)
        } catch (e: LlmException) {
            // Rethrown as-is so a specific LlmError is not turned into Format.
            throw e
        } catch (e: Exception) {
            throw LlmException(LlmError.Format)
        }
    }

    private fun refs(a: JSONArray?, input: SkillInput): List<Long> =
        a.elements().mapNotNull { ref(it, input)?.id }.distinct()

    private fun ref(raw: Any?, input: SkillInput): TranscriptLineEntity? {
        // Accepts "12", 12 or "L12", all resolving to the key "L12".
        val key = raw?.toString()?.let { if (it.startsWith("L")) it else "L$it" }
        return key?.let { input.lines[it] }
    }

    private fun strings(raw: Any?): List<String> =
        (raw as? JSONArray).elements().mapNotNull { it as? String }.map { it.trim() }.filter { it.isNotEmpty() }

    private fun value(type: FieldType, raw: Any?, input: SkillInput): FieldValue = when (type) {
        FieldType.Text, FieldType.Paragraph -> FieldValue(text = (raw as? String)?.trim()?.takeIf { it.isNotEmpty() })
        FieldType.Bullets, FieldType.Tags -> FieldValue(items = strings(raw))
        FieldType.Checklist -> {
            val o = raw as? JSONObject
            // Accepts either an object with items/checked or a bare array of strings; checked
            // flags align by index and default to false.
            val items = strings(o?.optJSONArray("items") ?: raw)
            val checked = o?.optJSONArray("checked")
            FieldValue(items = items, checked = items.indices.map { checked?.optBoolean(it, false) ?: false })
        }
        // At most three distinct transcript lines are kept.
        FieldType.Quotes -> FieldValue(quotes = (raw as? JSONArray).elements()
            .mapNotNull { ref(it, input) }.distinctBy { it.id }.take(3)
            .map { CardQuote(it.id, SkillInputs.speaker(it), it.startAt, it.text) })
        FieldType.Number -> (raw as? JSONObject).let { o ->
            FieldValue(number = (o?.opt("number") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() }, unit = o?.nullString("unit"))
        }
        // Only whole values from 1 to 5 count; 3.5 or 6 yields null.
        FieldType.Rating -> FieldValue(rating = (raw as? Number)?.toDouble()
            ?.takeIf { it >= 1.0 && it <= 5.0 && it % 1.0 == 0.0 }?.toInt())
    }

    /** 字段值是否为空（用于必填校验）。 */
    private fun empty(v: FieldValue): Boolean =
        v.text.isNullOrBlank() && v.items.isEmpty() && v.quotes.isEmpty() &&
            v.number == null && v.rating == null
}
