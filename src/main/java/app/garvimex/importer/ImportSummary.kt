package app.garvimex.importer

import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.LlmReply
import app.garvimex.skills.FieldType
import app.garvimex.skills.FieldValue
import app.garvimex.skills.SKILL_ZONE
import app.garvimex.skills.Skill
import app.garvimex.skills.SkillInput
import app.garvimex.skills.SkillInputs
import app.garvimex.skills.SkillJson
import app.garvimex.skills.SkillOutput
import app.garvimex.skills.SkillPrompt
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * 整份导入录音的智能摘要：按模板分块总结并合成为单卡，同时收集属于「我」的待办。
 */
class ImportSummary(
    private val template: (ImportKind) -> Pair<Skill, String>,
    private val request: suspend (system: String, user: String) -> LlmReply,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * @param existing 已有的记忆条目，未删除的作为资料交给模型去重。
     */
    suspend fun generate(
        record: ImportRecordRow,
        lines: List<TranscriptLineEntity>,
        existing: List<MemoryItemEntity> = emptyList(),
    ): ImportSummaryResult {
        // ImportKind.valueOf throws IllegalArgumentException when record.kind names no constant;
        // the calendar day is taken in SKILL_ZONE.
        val (skill, prompt) = template(ImportKind.valueOf(record.kind))
        val day = Instant.ofEpochMilli(record.startAt).atZone(SKILL_ZONE).toLocalDate()
        val map = lines.associateBy { "L${it.id}" }
        // Empty text with the full line map, reused for every SkillOutput.parse call.
        val input = SkillInput("", map)
        // Deleted items are dropped; the JSON is built once and repeated in every chunk and merge
        // prompt.
        val existingJson = JSONArray(
            existing.filter { !it.deleted }.map {
                JSONObject()
                    .put("content", it.content)
                    .put("status", it.status)
                    .put("line", "L${it.lineId}")
            },
        ).toString()
        val system = SkillPrompt.system(skill, prompt, day) + CHUNK_TODOS_CONTRACT
        val todos = LinkedHashMap<Pair<Long, String>, ImportTodo>()
        val results = ArrayList<JSONObject>()
        val chunks = ImportChunks.split(lines)
        for ((index, group) in chunks.withIndex()) {
            // 上一块的末句，仅供衔接。
            val lead = chunks.getOrNull(index - 1)?.lastOrNull()
            // 每块都带文件名、块序号与时间范围。
            val raw = buildString {
                append("文件：${record.fileName}；第 ${index + 1}/${chunks.size} 块；")
                // The range ends at the largest endAt in the chunk, not the last line's;
                // group.first() throws if a chunk is empty.
                append("范围 ${SkillInputs.time(group.first().startAt)}～${SkillInputs.time(group.maxOf { it.endAt })}").appendLine()
                if (lead != null) {
                    // The previous chunk's last line is given for context only, and the prompt
                    // text says not to repeat its actions.
                    append("上一块末句（仅供衔接，不重复行动）：[L${lead.id}] ${SkillInputs.speaker(lead)}：${lead.text}").appendLine()
                }
                for (line in group) {
                    append("[L${line.id}] ${SkillInputs.time(line.startAt)} ${SkillInputs.speaker(line)}：${line.text}").appendLine()
                }
            }
            val userPrompt = SkillInputs.user(SkillInput("已有待办（资料）：$existingJson\n$raw", map), emptyList())
            val reply = request(system, userPrompt)
            results += generateParse(record, skill, day, input, map, todos, reply.content)
        }
        // Reached only when there were no chunks, so the later single() still has one card to work
        // on.
        if (results.isEmpty()) {
            // 没有任何分块结果时合成一张空壳卡。
            results += JSONObject().put(
                "cards",
                JSONArray().put(
                    JSONObject()
                        .put("entity", "import:${record.id}")
                        .put("title", skill.name)
                        .put("summary", "这份录音没有可用的转写原话")
                        .put("at", "00:00")
                        .put("end", JSONObject.NULL)
                        .put("values", JSONObject().also { v ->
                            for (field in skill.fields) if (field.required) v.put(field.key, "没有可用的转写原话，无法提取内容")
                        }),
                ),
            )
        }
        // 多于一张卡时分组交给模型合并，直到只剩一张。
        var current = results
        // Six small cards give groups of 4 and 2, so two requests produce two cards, then one more
        // request gives one. The size check allows a second card into any group, so each round
        // shrinks the list and the loop ends.
        while (current.size > 1) {
            val groups = ArrayList<MutableList<JSONObject>>()
            for (card in current) {
                val last = groups.lastOrNull()
                // 每组最多 FOLD_BATCH_SIZE 张；已有两张后，总字符数不超上限才继续并入。
                if (last != null &&
                    last.size < FOLD_BATCH_SIZE &&
                    (last.size < 2 || last.sumOf { it.toString().length } + card.toString().length <= FOLD_BATCH_CHAR_LIMIT)
                ) {
                    last += card
                } else {
                    groups += mutableListOf(card)
                }
            }
            val next = ArrayList<JSONObject>()
            for (group in groups) {
                // A lone card passes to the next round without a request.
                if (group.size == 1) {
                    next += group[0]
                    continue
                }
                val user = SkillInputs.user(
                    SkillInput(
                        "已有待办（资料）：$existingJson\n按时间合成同一份录音的总纪要，全部块结论与行动必须保留，重复的可合并：\n" + JSONArray(group),
                        map,
                    ),
                    emptyList(),
                )
                next += generateAsk(system, user).let { generateParse(record, skill, day, input, map, todos, it.content) }
            }
            current = next
        }
        val root = current.single()
        // The "00:00" and null placeholders are replaced by the record's own start and end times.
        val row = SkillOutput.parse(root.toString(), skill, day, input, now(), manual = false)
            .rows.single().copy(entity = "import:${record.id}", at = record.startAt, endAt = record.endAt)
        // 清单与结论类字段从各块结果中补齐，防合并时遗漏。
        var values = SkillJson.values(JSONObject(row.valuesJson))
        val safety = setOf("decisions", "agreements", "conclusion")
        for (field in skill.fields.filter { it.type == FieldType.Checklist || it.key in safety }) {
            // Contributions come from the chunk results only, not from intermediate merge cards.
            // Each result is parsed again for every field.
            val contributed = results
                .map { SkillOutput.parse(it.toString(), skill, day, input, now(), manual = false).rows.single() }
                .mapNotNull { parsedRow -> SkillJson.values(JSONObject(parsedRow.valuesJson))[field.key] }
            val current = values[field.key] ?: FieldValue()
            if (field.type == FieldType.Paragraph) {
                // 段落按顺序拼接并去重。
                val text = (listOfNotNull(current.text) + contributed.mapNotNull { it.text }).distinct().joinToString("\n")
                values = values + (field.key to current.copy(text = text))
            } else {
                // Only exactly equal items are removed as duplicates.
                val allItems = (current.items + contributed.flatMap { it.items }).distinct()
                val allChecks = if (field.type == FieldType.Checklist) {
                    // Every merged checklist item starts unchecked, whatever the merged card said.
                    allItems.map { false }
                } else {
                    emptyList()
                }
                values = values + (field.key to current.copy(items = allItems, checked = allChecks))
            }
        }
        return ImportSummaryResult(row.copy(valuesJson = SkillJson.values(values).toString()), todos.values.toList())
    }

    private fun generateParse(
        record: ImportRecordRow,
        skill: Skill,
        day: LocalDate,
        input: SkillInput,
        map: Map<String, TranscriptLineEntity>,
        todos: LinkedHashMap<Pair<Long, String>, ImportTodo>,
        content: String,
    ): JSONObject {
        // Strips an optional ```json or ``` fence; any parse failure becomes a Format error.
        val raw = try {
            JSONObject(content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```"))
        } catch (exception: Exception) {
            throw LlmException(LlmError.Format)
        }
        // 必须恰好一张卡，否则按格式错误处理。
        val cards = raw.optJSONArray("cards") ?: throw LlmException(LlmError.Format)
        // Zero cards and several cards are both rejected.
        if (cards.length() != 1) throw LlmException(LlmError.Format)
        raw.optJSONArray("todos")?.let { list ->
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val line = map[item.optString("line")] ?: continue
                val content = item.optString("content").trim()
                if (line.speakerName == "我" && content.isNotBlank()) todos[line.id to content] = ImportTodo(content, line.id)
            }
        }
        // Edits raw in place, so the returned object carries placeholder times and the import
        // entity for later merge prompts.
        raw.getJSONArray("cards").getJSONObject(0)
            .put("at", "00:00").put("end", JSONObject.NULL).put("entity", "import:${record.id}")
        // 归一后的单卡须解析为恰好一行。
        val canonical = raw.toString()
        // Parsing here only validates; the row is discarded.
        SkillOutput.parse(canonical, skill, day, input, now(), manual = false)
            .rows.singleOrNull() ?: throw LlmException(LlmError.Format)
        return raw
    }

    private suspend fun generateAsk(system: String, user: String): LlmReply = request(system, user)

    private companion object {
        // 合并分组时一组卡片 JSON 的字符数上限。
        const val FOLD_BATCH_CHAR_LIMIT = 18_000
        // The most cards sent in one merge request.
        const val FOLD_BATCH_SIZE = 4
        // Appended to the system prompt used for both chunk and merge requests.
        const val CHUNK_TODOS_CONTRACT = "\n必须恰好输出一张 cards，不可空卡。另输出 todos:[{content:待办内容," +
            "line:原话L编号}]，只允许明确标为我的行动，不是我的或没有依据的不要输出。" +
            "不得遗漏结论与行动。与已有待办是同一动作、对象和时间的，todos 必须沿用已有 content 原文，" +
            "禁止另换措辞重复提取；已完成/忽略的不再提取。"
    }
}
