/*
 * Builds the list of skills from packaged official definitions, user copies under mine/, per-skill
 * patches in overrides.json and edited prompts under prompts/, and publishes the merged list
 * through a StateFlow. Every mutating method holds the shared lock, writes through AtomicFile,
 * then calls reload, which clears and refills the in-memory maps from disk. Lookups such as prompt
 * and defaultPrompt read those maps, so they reflect the disk as of the last reload. The two core
 * skills are added to each snapshot by cores() instead of coming from the definition map, so
 * overrides never apply to them.
 */
package app.garvimex.skills

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.text.Charsets
import org.json.JSONObject

/** Skill 文件管理。文件是 single source of truth；任何上层快照都可丢弃，从这里 rebuild。 */
class SkillFiles(
    private val root: File,
    private val official: () -> List<Pair<SkillDefinition, String>>,
) {
    companion object {
        // JVM monitor：所有 mine/ 与 overrides.json 的 read-modify-write 在同一 lock 内完成。进程内多实例共用。
        val fileLock = Any()
    }

    /**
     * Official skills come from assets, and each listed id needs both skill.json and prompt.md. A
     * missing asset makes open throw, and because reload calls this lambda from init, construction
     * then fails.
     */
    constructor(context: Context) : this(
        File(context.filesDir, "skills"),
        {
            val retired = setOf("import_meeting", "import_training", "import_call")
            // Robolectric's asset manager lists nested paths ("weekly/skill.json"); the first segment is the id.
            (context.assets.list("skills") ?: emptyArray()).map { it.substringBefore('/') }.distinct().filter { it !in retired }.map { id ->
                val json = context.assets.open("skills/$id/skill.json").bufferedReader().use { it.readText() }
                val definition = SkillJson.parse(json, SkillOrigin.Builtin)
                val prompt = context.assets.open("skills/$id/prompt.md").bufferedReader().use { it.readText() }
                definition to prompt
            }
        },
    )

    /**
     * Ordering is official skills by their order value, then mine skills by directory name. A
     * repeated id replaces the value but keeps its first position.
     */
    private val definitions = linkedMapOf<String, Pair<SkillDefinition, String>>()
    /**
     * Holds the default.md text of each mine skill. It is the reset target and the baseline for
     * detecting edits.
     */
    private val mineDefaults = mutableMapOf<String, String>()
    private val state = MutableStateFlow<List<Skill>>(emptyList())
    val skills: StateFlow<List<Skill>> = state.asStateFlow()

    /**
     * This must follow the field declarations: initializers run top to bottom, and reload needs
     * the maps and state to exist.
     */
    init { reload() }

    // 全部 read/write 走 AtomicFile：write 原子替换，read 自动 .bak 回退。
    // 上层 fileLock 仅防单进程内多实例 RMW 互相覆盖。
    private fun read(file: File): String? {
        val atomic = AtomicFile(file)
        // The .bak check lets a file whose write was interrupted still be read from its backup
        // instead of being treated as absent.
        val hasFile = file.exists() || File("${file.path}.bak").exists()
        if (!hasFile) return null
        return atomic.openRead().bufferedReader().use { it.readText() }
    }

    private fun write(file: File, text: String) {
        // Directories such as prompts/ or mine/<id>/ are created on first write. If creation
        // fails, check throws IllegalStateException.
        check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs())
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        try {
            out.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(out)
        } catch (e: Exception) {
            // Discards the partial output so the previous content survives, then rethrows so
            // runCatching callers return a failure.
            atomic.failWrite(out)
            throw e
        }
    }

    /**
     * A missing file yields an empty object, but malformed JSON throws out of reload and the
     * mutators.
     */
    private fun overrides(): JSONObject = read(File(root, "overrides.json"))?.let(::JSONObject) ?: JSONObject()

    /** 一次读 official() + mine/ + overrides.json，组装快照。 */
    fun reload() = synchronized(fileLock) {
        // Clearing first keeps deleted mine directories from lingering in the maps.
        definitions.clear()
        mineDefaults.clear()
        val retired = setOf("import_meeting", "import_training", "import_call")
        official().filter { it.first.skill.id !in retired }.sortedBy { it.first.order }.forEach { definitions[it.first.skill.id] = it }
        (File(root, "mine").listFiles()?.filter { it.isDirectory && SkillJson.validKey(it.name) }?.sortedBy { it.name }
            ?: emptyList()).forEach { dir ->
            // 单个损坏的 mine/ 目录直接跳过
            runCatching {
                val definition = SkillJson.parse(requireNotNull(read(File(dir, "skill.json"))), SkillOrigin.Mine)
                // A directory whose skill.json id differs from its name, or that lacks the my_
                // prefix, fails here and is skipped with the other errors.
                require(definition.skill.id == dir.name && definition.skill.id.startsWith("my_"))
                definitions[definition.skill.id] = definition to requireNotNull(read(File(dir, "prompt.md")))
                read(File(dir, "default.md"))?.let { mineDefaults[definition.skill.id] = it }
            }
        }
        val overrideRoot = overrides()
        val cores = cores()
        state.value = cores + definitions.values.map { (definition, _) ->
            val skill = definition.skill
            val patch = overrideRoot.optJSONObject(skill.id) ?: JSONObject()
            // A schedule patch only replaces Daily triggers. Other trigger kinds ignore it.
            val trigger = if (skill.trigger is SkillTrigger.Daily && patch.has("schedule"))
                SkillJson.trigger(patch.getJSONObject("schedule")) else skill.trigger
            // has() is true even for JSONObject.NULL, so the explicit null written by
            // resetProviders wins over the definition's presetId instead of falling back to it.
            val presetId = if (patch.has("presetId")) patch.nullString("presetId") else skill.presetId
            // A mine skill counts as edited when its prompt.md differs from default.md.
            // upstreamUpdated is true when the source now has a higher version, e.g. source 3 and
            // copied at 2.
            skill.copy(
                enabled = patch.optBoolean("enabled", skill.enabled),
                trigger = trigger,
                push = patch.optBoolean("push", skill.push),
                presetId = presetId,
                promptCustomized = read(File(root, "prompts/${skill.id}.md")) != null ||
                    mineDefaults[skill.id]?.let { it != definitions[skill.id]?.second } == true,
                upstreamUpdated = definition.sourceId?.let { (definitions[it]?.first?.skill?.version ?: 0) > (definition.sourceVersion ?: 0) } == true,
            )
        }
    }

    private fun cores(): List<Skill> = listOf(
        Skill("timeline", "时间线整理", "核心功能，沿用原来的设置", "timeline", SkillOrigin.Core, 1, true, SkillTrigger.Manual, SkillScope(), emptyList(), 1, false, null, false),
        Skill("review", "每日回顾", "核心功能，沿用原来的设置", "review", SkillOrigin.Core, 1, true, SkillTrigger.Manual, SkillScope(), emptyList(), 1, false, null, false),
    )

    /**
     * The edit lambda mutates this skill's patch in place, e.g. put("enabled", false) stores
     * {"id":{"enabled":false}}, which reload reads back through optBoolean. An id missing from the
     * map is ignored without writing.
     */
    fun change(id: String, edit: (JSONObject) -> Unit): Unit = synchronized(fileLock) {
        if (!definitions.containsKey(id)) return
        // This local root shadows the directory property, which is why the write below uses
        // this.root.
        val root = overrides()
        val patch = root.optJSONObject(id) ?: JSONObject()
        edit(patch)
        root.put(id, patch)
        write(File(this.root, "overrides.json"), root.toString(2))
        reload()
    }

    /** 只修复真正指向这些 Provider 的 Skill：写入显式 null。 */
    fun resetProviders(ids: Set<String>): Unit = synchronized(fileLock) {
        // Reloading first makes the filter see the current disk state rather than a stale
        // snapshot.
        reload()
        val affected = skills.value.filter { it.presetId in ids }
        if (affected.isEmpty()) return
        val root = overrides()
        affected.forEach { skill ->
            val patch = root.optJSONObject(skill.id) ?: JSONObject()
            // JSONObject.put returns the same object, so the chained call both sets the null and
            // stores the patch.
            root.put(skill.id, patch.put("presetId", JSONObject.NULL))
        }
        write(File(this.root, "overrides.json"), root.toString(2))
        reload()
    }

    fun prompt(id: String): String = synchronized(fileLock) {
        if (!definitions.containsKey(id)) return ""
        // An edited prompt under prompts/ wins over the definition's prompt.
        read(File(root, "prompts/$id.md")) ?: definitions[id]?.second.orEmpty()
    }

    /** 出厂 Prompt：mine/ 优先取其 default.md，否则取定义中的 Prompt。 */
    fun defaultPrompt(id: String): String = synchronized(fileLock) {
        // Unlike prompt, there is no containsKey guard, but an unknown id still yields an empty
        // string.
        mineDefaults[id] ?: definitions[id]?.second.orEmpty()
    }

    fun savePrompt(id: String, text: String): Result<Unit> = runCatching {
        synchronized(fileLock) {
            // 核心功能的 Prompt 不在这里保存
            if (id !in setOf("timeline", "review")) {
                require(definitions.containsKey(id) && text.isNotBlank()) { "要求不能为空" }
                write(File(root, "prompts/$id.md"), text)
                reload()
            }
        }
    }

    fun resetPrompt(id: String): Unit = synchronized(fileLock) {
        if (!definitions.containsKey(id)) return
        // Deleting through AtomicFile removes both the file and its backup, so read cannot fall
        // back to an old edit.
        AtomicFile(File(root, "prompts/$id.md")).delete()
        // For a mine skill, reset rewrites prompt.md from default.md so promptCustomized clears.
        mineDefaults[id]?.takeIf { it != definitions[id]?.second }?.let { write(File(root, "mine/$id/prompt.md"), it) }
        reload()
    }

    fun copyAsMine(id: String): Result<String> = runCatching {
        synchronized(fileLock) {
            val original = requireNotNull(definitions[id])
            require(original.first.skill.origin == SkillOrigin.Builtin)
            var newId = "my_$id"
            var counter = 2
            // For id weekly this tries my_weekly, then my_weekly_2, my_weekly_3 and so on.
            // Checking the directory too avoids reusing the name of a mine folder that reload
            // skipped as broken.
            while (definitions.containsKey(newId) || File(root, "mine/$newId").exists()) newId = "my_${id}_${counter++}"
            // Copying from the merged snapshot carries current overrides such as enabled, trigger
            // and preset into the new skill.json.
            val skill = requireNotNull(skills.value.firstOrNull { it.id == id }).copy(id = newId, name = "${original.first.skill.name}（我的版本）", origin = SkillOrigin.Mine, promptCustomized = false, upstreamUpdated = false)
            val copied = SkillDefinition(skill, original.first.order, sourceId = id, sourceVersion = original.first.skill.version)
            // prompt.md gets the effective, possibly edited prompt while default.md gets the
            // packaged one. The copy therefore shows as customized when the original was edited.
            write(File(root, "mine/$newId/prompt.md"), prompt(id))
            write(File(root, "mine/$newId/default.md"), defaultPrompt(id))
            // skill.json is written last, so an interrupted copy leaves no skill.json and reload
            // skips the directory.
            write(File(root, "mine/$newId/skill.json"), SkillJson.encode(copied))
            reload()
            newId
        }
    }

    fun saveMine(skill: Skill, prompt: String): Result<Unit> = runCatching {
        synchronized(fileLock) {
            require(skill.origin == SkillOrigin.Mine && skill.id.startsWith("my_"))
            SkillJson.validate(skill)
            require(prompt.isNotBlank())
            val old = definitions[skill.id]?.first
            // The caller's version is replaced: stored version 3 becomes 4 when fields changed and
            // stays 3 otherwise.
            val definition = (old ?: SkillDefinition(skill)).copy(skill = skill.copy(version = (old?.skill?.version ?: 0) + if (old?.skill?.fields != skill.fields) 1 else 0))
            write(File(root, "mine/${skill.id}/prompt.md"), prompt)
            // default.md is written only once, so it keeps the first saved prompt as the reset
            // target.
            if (read(File(root, "mine/${skill.id}/default.md")) == null) write(File(root, "mine/${skill.id}/default.md"), prompt)
            write(File(root, "mine/${skill.id}/skill.json"), SkillJson.encode(definition))
            // Saving drops this skill's overrides and prompts/ edit, leaving mine/ as its only
            // source.
            val patch = overrides(); patch.remove(skill.id)
            write(File(this.root, "overrides.json"), patch.toString(2))
            AtomicFile(File(root, "prompts/${skill.id}.md")).delete()
            reload()
        }
    }

    fun deleteMine(id: String): Unit = synchronized(fileLock) {
        val skill = definitions[id]?.first?.skill
        if (skill?.origin != SkillOrigin.Mine) return
        // This is not wrapped in runCatching, so a partial deletion throws to the caller before
        // overrides are cleaned.
        check(File(root, "mine/$id").deleteRecursively())
        AtomicFile(File(root, "prompts/$id.md")).delete()
        val patch = overrides(); patch.remove(id)
        write(File(root, "overrides.json"), patch.toString(2))
        reload()
    }
}
