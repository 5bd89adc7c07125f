/*
 * Converts skills, their triggers and fields, and card field values between Kotlin objects and
 * org.json trees. encode writes a versioned, indented document. parse reads it back, rebuilding
 * triggers and fields through the overloaded trigger and fields helpers, and runs validate before
 * returning anything. The values pair maps per-card field values both ways. On read, elements()
 * turns absent arrays into empty lists, and nullString treats absent, null and blank strings as
 * null.
 */
package app.garvimex.skills

import org.json.JSONArray
import org.json.JSONObject

/** 技能与卡片字段值的 JSON 编解码。所有导出格式都以 formatVersion=1 开头。 */
object SkillJson {

    /**
     * Regex.matches needs the whole string to match, and the + needs at least one character. So
     * "ab-c" and "" are both rejected.
     */
    private val keyPattern = Regex("[a-z0-9_]+")
    fun validKey(key: String): Boolean = keyPattern.matches(key)

    /** 自定义技能的校验；失败抛 IllegalArgumentException。 */
    fun validate(s: Skill) {
        require(validKey(s.id)) { "技能 id 只能使用小写英文、数字和下划线" }
        require(s.name.isNotBlank() && s.version >= 1)
        // The daily card limit must be between 1 and 20 inclusive.
        require(s.maxCardsPerDay in 1..20)
        // Field keys must be unique. For example, keys a, b, a give two distinct keys for three
        // fields, so the skill is rejected.
        require(s.fields.isNotEmpty() && s.fields.map { it.key }.distinct().size == s.fields.size)
        s.fields.forEach { f ->
            require(validKey(f.key) && f.label.isNotBlank()) { "字段 key 无效或名称为空" }
        }
        // Daily minutes must lie in 0..1439, which is 24*60-1. Weekdays must lie in 1..7, and an
        // empty weekday set still passes all(). Manual carries no data to check.
        when (val t = s.trigger) {
            is SkillTrigger.Daily -> require(t.minutes in 0..1439 && t.weekdays.all { it in 1..7 })
            is SkillTrigger.AfterDigest -> require(t.minGapMinutes >= 0)
            SkillTrigger.Manual -> Unit
        }
    }

    fun encode(d: SkillDefinition): String {
        val s = d.skill
        val obj = JSONObject()
            .put("formatVersion", 1)
            .put("id", s.id).put("name", s.name).put("summary", s.summary).put("icon", s.icon)
            .put("version", s.version).put("enabled", s.enabled)
            .put("trigger", trigger(s.trigger))
            .put(
                "scope", JSONObject()
                    .put("range", s.scope.range.name)
                    .put("speakers", s.scope.speakers.name)
                    .put("includeLines", s.scope.includeLines)
            )
            .put("fields", fields(s.fields))
            .put("maxCardsPerDay", s.maxCardsPerDay)
            .put("push", s.push)
            .put("presetId", s.presetId ?: JSONObject.NULL)
            .put("order", d.order)
            .put("sourceId", d.sourceId ?: JSONObject.NULL)
            .put("sourceVersion", d.sourceVersion ?: JSONObject.NULL)
        // The output is pretty-printed with an indent of two spaces.
        return obj.toString(2)
    }

    fun parse(text: String, origin: SkillOrigin): SkillDefinition {
        val o = JSONObject(text)
        // Any other formatVersion is rejected. A missing formatVersion makes getInt throw a
        // JSONException instead.
        require(o.getInt("formatVersion") == 1) { "不支持的技能文件格式" }
        // origin comes from the caller rather than the file, and promptCustomized is always reset
        // to false on import.
        val skill = Skill(
            id = o.getString("id"),
            name = o.getString("name"),
            summary = o.getString("summary"),
            icon = o.getString("icon"),
            origin = origin,
            version = o.getInt("version"),
            enabled = o.optBoolean("enabled", true),
            trigger = trigger(o.getJSONObject("trigger")),
            scope = o.getJSONObject("scope").let { sc ->
                SkillScope(
                    range = SkillRange.valueOf(sc.getString("range")),
                    speakers = SkillSpeakers.valueOf(sc.getString("speakers")),
                    includeLines = sc.getBoolean("includeLines"),
                )
            },
            fields = fields(o.getJSONArray("fields")),
            maxCardsPerDay = o.getInt("maxCardsPerDay"),
            push = o.getBoolean("push"),
            presetId = o.nullString("presetId"),
            promptCustomized = false,
        )
        // Semantic checks run only after every required key was read. So a missing key throws a
        // JSONException, while a bad value throws an IllegalArgumentException.
        validate(skill)
        val sourceId = o.nullString("sourceId")
        // sourceId is optional, but when present it must pass the same key pattern as skill ids.
        require(sourceId == null || validKey(sourceId))
        return SkillDefinition(
            skill = skill,
            order = o.optInt("order", 0),
            sourceId = sourceId,
            sourceVersion = if (o.isNull("sourceVersion")) null else o.getInt("sourceVersion"),
        )
    }

    fun trigger(t: SkillTrigger): JSONObject = JSONObject().apply {
        when (t) {
            is SkillTrigger.Daily -> put("type", "Daily")
                .put("minutes", t.minutes)
                .put("weekdays", JSONArray(t.weekdays.sorted()))
            is SkillTrigger.AfterDigest -> put("type", "AfterDigest").put("minGapMinutes", t.minGapMinutes)
            SkillTrigger.Manual -> put("type", "Manual")
        }
    }

    fun trigger(j: JSONObject): SkillTrigger = when (j.getString("type")) {
        "Daily" -> SkillTrigger.Daily(
            minutes = j.getInt("minutes"),
            weekdays = j.optJSONArray("weekdays").elements().map { (it as Number).toInt() }.toSet()
        )
        "AfterDigest" -> SkillTrigger.AfterDigest(minGapMinutes = j.getInt("minGapMinutes"))
        "Manual" -> SkillTrigger.Manual
        else -> error("未知触发方式")
    }

    fun fields(fields: List<SkillField>): JSONArray = JSONArray(fields.map { f ->
        JSONObject().put("key", f.key).put("label", f.label)
            .put("type", f.type.name).put("hint", f.hint).put("required", f.required)
    })

    fun fields(a: JSONArray): List<SkillField> =
        a.elements().map { o ->
            o as JSONObject
            SkillField(
                key = o.getString("key"),
                label = o.getString("label"),
                type = FieldType.valueOf(o.getString("type")),
                hint = o.getString("hint"),
                required = o.optBoolean("required"),
            )
        }

    /** 字段值映射的 JSON。 */
    fun values(values: Map<String, FieldValue>): JSONObject {
        val o = JSONObject()
        for ((key, v) in values) {
            // Null scalars are written as JSON null, so that isNull reads them back as null in the
            // decoder below.
            o.put(
                key, JSONObject()
                    .put("text", v.text ?: JSONObject.NULL)
                    .put("items", JSONArray(v.items))
                    .put("checked", JSONArray(v.checked))
                    .put("number", v.number ?: JSONObject.NULL)
                    .put("unit", v.unit ?: JSONObject.NULL)
                    .put("rating", v.rating ?: JSONObject.NULL)
                    .put(
                        "quotes", JSONArray(
                            v.quotes.map { q ->
                                JSONObject()
                                    .put("lineId", q.lineId ?: JSONObject.NULL)
                                    .put("speaker", q.speaker)
                                    .put("at", q.at)
                                    .put("text", q.text)
                            }
                        )
                    )
            )
        }
        return o
    }

    fun values(j: JSONObject): Map<String, FieldValue> = buildMap {
        j.keys().forEach { key ->
            val o = j.getJSONObject(key)
            put(
                key, FieldValue(
                    text = o.nullString("text"),
                    items = o.optJSONArray("items").elements().map { it.toString() },
                    quotes = o.optJSONArray("quotes").elements().map { q ->
                        q as JSONObject
                        CardQuote(
                            lineId = if (q.isNull("lineId")) null else q.getLong("lineId"),
                            speaker = q.getString("speaker"),
                            at = q.getLong("at"),
                            text = q.getString("text"),
                        )
                    },
                    number = if (o.isNull("number")) null else o.getDouble("number"),
                    unit = o.nullString("unit"),
                    checked = o.optJSONArray("checked").elements().map { it == true },
                    rating = if (o.isNull("rating")) null else o.getInt("rating"),
                )
            )
        }
    }
}

/**
 * A nullable receiver lets callers pass optJSONArray results straight in without a null check.
 */
fun JSONArray?.elements(): List<Any?> {
    if (this == null) return emptyList()
    return (0 until length()).map { get(it) }
}

/** 缺失、null 或空白的值都视为 null。 */
fun JSONObject.nullString(key: String): String? {
    if (isNull(key)) return null
    // The value is trimmed, so "  " yields null while " a " yields "a".
    return optString(key).trim().takeIf { it.isNotEmpty() }
}
