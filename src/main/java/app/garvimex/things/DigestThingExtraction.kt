/*
 * Adds thing-fact extraction to the digest request and then checks and stores what the model
 * returns. prepare reads the watch state and keeps batch lines above the watermark that the DAO
 * reports as eligible. It builds context and known items and returns a Batch with an extra system
 * prompt and a JSON appendix; a null Batch means there is nothing to extract. commit takes that
 * Batch with the digest's raw reply and parsed events. It validates each returned thing, then
 * inside one transaction rechecks revision and line text, runs save, and proposes new records.
 * Notifications run after the transaction.
 */
package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.EventEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.DigestPrompt
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class DigestThingExtraction(
  private val db: CaptureDatabase,
  private val repository: RoomThingRepository,
  private val template: () -> String,
  private val initialize: suspend () -> Unit = {},
  private val notify: (ThingRecordRow) -> Unit = {},
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  // Snapshot from prepare; commit compares revision and eligible ids against current rows to
  // detect changes made between request and reply.
  internal data class Batch(
    val lines: List<TranscriptLineEntity>,
    val eligible: Set<Long>,
    val known: Set<Long>,
    val revision: Long,
    val system: String,
    val input: String,
  )

  // Returns null when watching is disabled or no line past the watermark is eligible.
  internal suspend fun prepare(lines: List<TranscriptLineEntity>): Batch? {
    initialize()
    val state = db.things().state() ?: ThingWatchState()
    if (!state.enabled) return null
    val eligible = db.things().eligible(lines.filter { it.id > state.watermark }.map { it.id }).mapTo(mutableSetOf()) { it.id }
    if (eligible.isEmpty()) return null
    val rows = db.things().allThings()
    val items = things(rows, db.things().allRecords())
      .sortedByDescending { item -> rows.first { it.id == item.id }.updatedAt }
    val firstLine = lines.minOf { it.id }
    val context = ThingPrompt.context(lines, db.things().context(firstLine - 1).reversed())
    val known = ThingPrompt.known(lines, context, items)
    /**
     * The appendix drops lines and context ids because the digest body already numbers the lines.
     * eligibleLines holds 1-based positions: for batch ids 40, 41 and 42 with only 41 eligible it
     * is [2].
     */
    val requestJson = JSONObject(ThingPrompt.input(emptyList(), context, known)).apply {
      remove("lines")
      val contextArray = getJSONArray("context")
      for (index in 0 until contextArray.length()) {
        contextArray.getJSONObject(index).remove("id")
      }
      put("eligibleLines", JSONArray(lines.mapIndexedNotNull { index, line -> if (line.id in eligible) index + 1 else null }))
    }
    val system = """
            附加任务：在同一次整理中顺便提取寻物事实。以下寻物规则只约束顶层新增的 things 数组，不改变 events/items/done_hints 的格式。
            ${ThingPrompt.system(template())}
            寻物事实与事件概括分别判断：先逐句核对新原话与 context 的衔接，再归纳事件。旧上下文提出对象和目标位置、新句确认收好或做完时，要补全并记录这条新完成事实。后面的设计讨论、示例或影视引用仅约束对应局部，不能反向把前面的现实问答或完成确认也判为演示；不能以事件标题、摘要或整段印象替代逐句检查。
            输出整合规则（优先于上文的独立输出格式）：最终仍输出一个整理 JSON，先输出顶层 "things":[]，再输出 events、items、done_hints；将寻物示例中 items 的元素放进 things，绝不能放入整理的 items。
            寻物 lineId 使用正文 [1]、[2] 的编号，不是数据库 ID，且必须属于附录 eligibleLines。新原话就是整理正文，不重复提供 lines。context 可补全新句的对象和位置，但不能作为 lineId 的来源。没有寻物事实返回 things:[]。媒体/导入内容不得提取。必须保留正常的时间线整理结果。
        """.trimIndent()
    val knownIds = known.mapTo(mutableSetOf()) { it.id }
    return Batch(lines, eligible, knownIds, state.revision, system, "\n\n寻物参考资料：$requestJson")
  }

  internal suspend fun commit(
    batch: Batch?,
    content: String,
    events: List<DigestPrompt.ParsedEvent>,
    save: suspend () -> Unit,
  ) {
    val validated = ArrayList<ThingProposal>()
    var rejected = 0
    if (batch == null) {
      save()
      return
    }
    // Strips a Markdown code fence; if the rest is not a JSON object, JSONObject throws here,
    // before save is reached.
    val cleaned = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```")
    val thingsArray = JSONObject(cleaned).optJSONArray("things")
    // A missing things array counts as one rejection, but the digest is still saved.
    if (thingsArray == null) rejected++
    val mediaFactLines = events
      .filter { it.scene == "媒体" }
      .flatMap { it.lineIds }
      .mapTo(mutableSetOf()) { it }
    // Each element is checked alone, so a bad entry only increments rejected. Position lineId 2
    // maps to batch.lines[1].id before parsing. Lines that events put in the excluded scene are
    // refused. Cancellation is rethrown rather than counted.
    for (i in 0 until (thingsArray?.length() ?: 0)) {
      try {
        val raw = JSONObject(thingsArray!!.getJSONObject(i).toString())
        val source = batch.lines.getOrNull(raw.getInt("lineId") - 1) ?: error("invalid source")
        require(source.id in batch.eligible && source.id !in mediaFactLines)
        raw.put("lineId", source.id)
        val wrapped = JSONObject().put("items", JSONArray().put(raw)).toString()
        validated += ThingPrompt.parse(wrapped, batch.lines, batch.known, at = now())
      } catch (exception: CancellationException) {
        throw exception
      } catch (_: Exception) {
        rejected++
      }
    }
    val freshResults = db.withTransaction {
      // If any batch line fails to refresh, the transaction returns no results and save is
      // skipped.
      if (db.memory().refreshLines(batch.lines.map { it.id }).size != batch.lines.size) return@withTransaction emptyList()
      val state = db.things().state() ?: ThingWatchState()
      val currentLines = db.things().eligible(batch.eligible.toList()).associateBy { it.id }
      // Proposals survive only if the watch state is unchanged and the source line still matches.
      val accepted = validated.filter { proposal ->
        state.enabled && state.revision == batch.revision && currentLines[proposal.row.sourceLineId]?.let {
          it.text == proposal.row.sourceText && it.startAt == proposal.row.at && it.id > state.watermark
        } == true
      }
      // save runs inside the same transaction, so the digest and thing proposals commit together.
      save()
      val existing = db.things().allRecords()
      // Drops proposals matching an existing record on source line, name, action, place and who,
      // then logs line, result and rejection counts.
      accepted.mapNotNull { proposal ->
        if (existing.any { it.sourceLineId == proposal.row.sourceLineId && it.name == proposal.row.name && it.action == proposal.row.action && it.place == proposal.row.place && it.who == proposal.row.who }) null
        else repository.propose(proposal)
      }.also { results ->
        db.capture().event(
          EventEntity(
            0L,
            now(),
            "ThingsShared",
            "lines=${batch.eligible.size} results=${results.size} rejected=$rejected sharedRequest=true",
            null,
            null,
          ),
        )
      }
    }
    // Notifies each explicit result once per id, outside the transaction; exceptions from notify
    // are ignored.
    freshResults.filter { it.explicit }.distinctBy { it.id }.forEach { saved ->
      runCatching { notify(saved) }
    }
  }
}
