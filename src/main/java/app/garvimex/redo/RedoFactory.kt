/*
 * Builds a RedoEngine whose work steps are lambdas over the database, the speech-recognition
 * provider, the digest and skill settings, and the LLM client. Recognition runs per segment.
 * Digest and merge each send one prompt through the failover request and record usage. They then
 * return a RedoDigest that pairs event rows with their line ids and builds the memory items once
 * event ids are known. Regenerate re-runs skills for each affected day from the redone events and
 * lines.
 */
package app.garvimex.redo

import android.content.Context
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestPrompt
import app.garvimex.digest.LlmClient
import app.garvimex.digest.MergePrompt
import app.garvimex.getAppName
import app.garvimex.skills.SKILL_ZONE
import app.garvimex.skills.SkillFiles
import app.garvimex.skills.SkillInput
import app.garvimex.skills.SkillInputs
import app.garvimex.skills.SkillOutput
import app.garvimex.skills.SkillPrompt
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.ConfiguredAsrProvider
import app.garvimex.transcribe.SegmentTimings
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.usage.UsagePurpose
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.time.LocalDate

/**
 * The settings and template lambdas are read on every call, not captured once, so a redo sees the
 * values current at the time it runs.
 */
internal fun createRedoEngine(
    context: Context,
    db: CaptureDatabase,
    chooser: AndroidAsrChooser,
    settings: AndroidTranscribeSettings,
    digestSettings: AndroidDigestSettings,
    llm: LlmClient,
    hotwords: () -> List<String>,
    template: () -> String,
    mergeTemplate: () -> String,
    identify: suspend (List<Long>) -> Unit,
    network: (TranscribeSource) -> Boolean,
): RedoEngine {
    // A single provider and skill file store are created here and shared by every later call of
    // the recognize and regenerate lambdas.
    val provider = ConfiguredAsrProvider(context, settings, hotwords)
    val skills = SkillFiles(context)
    return RedoEngine(
        db = db,
        chooser = chooser,
        recognize = { segment, source ->
            val timings = SegmentTimings(segment.id, source, segment.endAt - segment.startAt)
            withContext(timings) {
                // The recognition runs inside the SegmentTimings context element, so code reached
                // from it can find the timings. Its length is endAt minus startAt, for example
                // 12,000 ms for a segment from 3,000 to 15,000.
                RecognizeSegment(network, source, settings, provider, segment, chooser, db, timings, context).recognize()
            }
        },
        digest = { candidate, presetId ->
            val (preset, key) = synchronized(digestSettings.providers.guard) {
                // The existence check and the credential lookup share the providers guard, so a
                // preset deleted by another thread cannot slip between them. A null presetId
                // passes the check.
                require(presetId == null || digestSettings.presets.any { it.id == presetId }) {
                    "重做所选服务商已删除，请重新选择"
                }
                // The 60-day cutoff below uses a Long literal because 60·24·60·60·1000 =
                // 5,184,000,000 exceeds Int's maximum and would overflow as Int arithmetic.
                digestSettings.skillCredentials(presetId)
            }
            val segmentIds = candidate.map { it.segmentId }.distinct()
            val unseparated = db.transcribe().unseparated(segmentIds).toSet()
            val (text, lines) = DigestPrompt.transcript(candidate, unseparated = unseparated)
            val input = DigestPrompt.withHotwords(text, hotwords())
            val unfinished = db.memory().unfinishedForDigest()
            // Ignored items from the last 60 days
            val ignored = db.memory().ignoredForDigest(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000)
            val scopedInput = DigestPrompt.withTodoContext(input, unfinished, ignored)
            val request = digestSettings.failover.request("重新整理", db.memory(), UsagePurpose.Digest, digestSettings.digestRequest(llm))
            val response = request(preset, key, DigestPrompt.system(template(), LocalDate.now(), getAppName(context)), scopedInput)
            withContext(NonCancellable) { recordDigestUsage(db, response) }
            val (parsed, items) = DigestPrompt.parse(response.content, lines)
            val now = System.currentTimeMillis()
            val events = parsed.map { event ->
                MemoryEventEntity(
                    startAt = event.startAt,
                    endAt = event.endAt,
                    scene = if (db.envSound().media(event.startAt, event.endAt)) "媒体" else event.scene,
                    title = event.title,
                    summary = event.summary,
                    pointsJson = JSONArray(event.points).toString(),
                    peopleJson = JSONArray(event.people).toString(),
                    place = event.place,
                    emotion = event.emotion,
                    intensity = event.intensity,
                    important = event.important,
                    createdAt = now,
                    model = response.actualModel ?: preset.model
                ) to event.lineIds
            }
            RedoDigest(events) { ids ->
                items.map { item ->
                    MemoryItemEntity(
                        eventId = ids[item.eventIndex],
                        category = item.category,
                        kind = item.kind,
                        content = item.content,
                        dueText = item.dueText,
                        dueAt = item.dueAt,
                        who = item.who,
                        lineId = item.lineId,
                        status = "Pending",
                        createdAt = now
                    )
                }
            }
        },
        merge = { events, candidate, presetId ->
            val (preset, key) = synchronized(digestSettings.providers.guard) {
                // Merge keeps the same rule as digest: the chosen preset must still exist while
                // the guard is held. Lines are then sorted by startAt before parsing, and the
                // reply yields exactly one event, so every item's eventIndex is looked up in a
                // one-element ids list.
                require(presetId == null || digestSettings.presets.any { it.id == presetId }) {
                    "重做所选服务商已删除，请重新选择"
                }
                // Usage is written under NonCancellable so that a reply already paid for is still
                // recorded if the caller is cancelled.
                digestSettings.skillCredentials(presetId)
            }
            val lines = candidate.sortedBy { it.startAt }
            val request = digestSettings.failover.request("合并事件", db.memory(), UsagePurpose.Digest, digestSettings.digestRequest(llm))
            val response = request(preset, key, MergePrompt.system(mergeTemplate(), LocalDate.now(), getAppName(context)), MergePrompt.input(events))
            withContext(NonCancellable) { AddDigestUsage(db, response).addUsage() }
            val (parsed, items) = MergePrompt.parse(response.content, lines)
            val now = System.currentTimeMillis()
            val scene = if (db.envSound().media(parsed.startAt, parsed.endAt)) "媒体" else parsed.scene
            val event = listOf(
                MemoryEventEntity(
                    startAt = parsed.startAt,
                    endAt = parsed.endAt,
                    scene = scene,
                    title = parsed.title,
                    summary = parsed.summary,
                    pointsJson = JSONArray(parsed.points).toString(),
                    peopleJson = JSONArray(parsed.people).toString(),
                    place = parsed.place,
                    emotion = parsed.emotion,
                    intensity = parsed.intensity,
                    important = parsed.important,
                    createdAt = now,
                    model = response.actualModel ?: preset.model
                ) to parsed.lineIds
            )
            RedoDigest(event) { ids ->
                items.map { item ->
                    MemoryItemEntity(
                        eventId = ids[item.eventIndex],
                        category = item.category,
                        kind = item.kind,
                        content = item.content,
                        dueText = item.dueText,
                        dueAt = item.dueAt,
                        who = item.who,
                        lineId = item.lineId,
                        status = "Pending",
                        createdAt = now
                    )
                }
            }
        },
        identify = identify,
        regenerate = { cards, events, lines ->
            skills.reload()
            cards.groupBy { it.skillId to it.date }.flatMap { (group, _) ->
                val (id, date) = group
                // Cards are grouped by skill and date, and only the group key is used. Ten cards
                // of one skill on one day cause a single LLM call. A missing skill throws, which
                // aborts the whole flatMap and the cards of every other group with it.
                val skill = skills.skills.value.firstOrNull { it.id == id }
                    ?: error("相关技能已删除，无法重新生成")
                // date is an epoch day, for example 19000 maps to 2022-01-08.
                val day = LocalDate.ofEpochDay(date)
                val start = day.atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
                // The window ends at the next day's start in SKILL_ZONE rather than start plus 24
                // h. A day with a clock change is therefore 23 or 25 hours long.
                val end = day.plusDays(1).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
                // Strict overlap test: a line from 23:50 to 00:10 falls in both days, while a line
                // ending exactly at start is excluded.
                val boundedLines = lines.filter { it.startAt < end && it.endAt > start }
                // Only lines passing the skill's speaker scope are kept. They are numbered L1, L2,
                // … in list order, and the same map is handed to SkillInput so labels in the reply
                // can be matched back to lines.
                val speakerNames = SkillInputs.boundedLines(boundedLines, skill.scope.speakers).mapIndexed { index, line ->
                    "L${index + 1}" to line
                }.toMap()
                // Events use the same overlap test against the day window as the lines.
                val boundedEvents = events.filter { it.first.startAt < end && it.first.endAt > start }
                // The prompt text is a date header, one line per event with its time range, title
                // and summary, then the labelled original lines.
                val text = buildString {
                    appendLine("归属日期：$day；以下是这段时间重新整理后的事件：")
                    boundedEvents.forEach { (event, _) ->
                        appendLine("${SkillInputs.time(event.startAt)}～${SkillInputs.time(event.endAt)} ${event.title}：${event.summary}")
                    }
                    appendLine("原话：")
                    speakerNames.forEach { (name, line) ->
                        appendLine("[$name] ${SkillInputs.time(line.startAt)} ${SkillInputs.speaker(line)}：${line.text}")
                    }
                }.toString()
                val input = SkillInput(text, speakerNames)
                // Credentials come from the skill's own preset, not from a preset passed in with
                // the redo.
                val (preset, key) = digestSettings.skillCredentials(skill.presetId)
                // Skill calls use chatJson and are counted as Skill usage, unlike the digest
                // requests above.
                val request = digestSettings.failover.request("重做技能", db.memory(), UsagePurpose.Skill) { targetPreset, targetKey, system, user ->
                    llm.chatJson(targetPreset, targetKey, system, user)
                }
                val response = request(preset, key, SkillPrompt.system(skill, skills.prompt(skill.id), day), SkillInputs.user(input, hotwords()))
                withContext(NonCancellable) { recordSkillUsage(db, response) }
                // The parsed rows are cut to the skill's maxCardsPerDay. flatMap then joins the
                // rows of all groups into one list.
                SkillOutput.parse(response.content, skill, day, input, System.currentTimeMillis(), false).rows.take(skill.maxCardsPerDay)
            }
        },
        pauseMillis = { digestSettings.pauseMinutes.value.toLong() * 60_000 }
    )
}
