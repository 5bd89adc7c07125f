/*
 * Serves five prompt templates, preferring a user-saved copy under filesDir/prompts over the
 * bundled asset default. It publishes each template's info, including whether it is customized and
 * which placeholders it requires, as a StateFlow. Reads, saves and resets all hold the shared
 * companion lock and go through AtomicFile. Save and reset rebuild the published list afterwards,
 * and saving rejects blank text or text missing any {{...}} placeholder found in the default.
 */
package app.garvimex.prompts

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocalPromptTemplates(context: Context) : PromptTemplates {
    private val directory = File(context.filesDir, "prompts")
    /**
     * All defaults are read eagerly at construction, so a missing asset fails the constructor.
     */
    private val defaults = ids.associateWith { id ->
        context.assets.open("prompts/$id.md").bufferedReader().use { it.readText() }
    }
    private val metadata = listOf(
        Triple("digest", "整理成事件", "把转写原话整理成事件和提取项"),
        Triple("review", "每日回顾", "根据已整理的事件生成每日回顾"),
        Triple("ask", "问问", "检索记忆并回答问题"),
        Triple("things", "找东西放哪了", "从新原话中找物品位置与借还记录"),
        Triple("merge", "合并成一条", "把分开记的几件事合成一件")
    )
    /**
     * This must stay after defaults and metadata: property initializers run in order, and infos()
     * reads both.
     */
    private val mutable = MutableStateFlow(infos())
    override val list: StateFlow<List<PromptInfo>> = mutable.asStateFlow()

    private fun file(id: String): File {
        require(id in ids) { "未知的指令模板" }
        return File(directory, "$id.md")
    }

    override fun text(id: String): String = synchronized(fileLock) {
        val file = AtomicFile(file(id))
        // The .bak file is checked as well because AtomicFile.openRead restores from a leftover
        // backup.
        if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
            file.openRead().bufferedReader().use { it.readText() }
        } else defaultText(id)
    }

    override fun defaultText(id: String): String = checkNotNull(defaults[id]) { "未知的指令模板" }

    private fun required(id: String): List<String> =
        Regex("""\{\{[^{}]+\}\}""").findAll(defaultText(id)).map { it.value }.distinct().toList()

    private fun infos() = metadata.map { (id, name, use) ->
        PromptInfo(id, name, use, customized = text(id) != defaultText(id), requiredPlaceholders = required(id))
    }

    override fun save(id: String, text: String): Result<Unit> = synchronized(fileLock) {
        runCatching {
            val target = file(id)
            require(text.isNotBlank()) { "指令模板不能为空" }
            val for_ = when (id) {
                "digest" -> "整理"; "review" -> "回顾"; "things" -> "寻物"
                "merge" -> "合并"; else -> "问答"
            }
            val missing = required(id).firstOrNull { !text.contains(it) }
            check(missing == null) { "缺少 $missing，${for_}时会用到" }
            check(directory.isDirectory || directory.mkdirs()) { "模板保存失败，请重试" }
            val atomic = AtomicFile(target)
            val output: FileOutputStream = atomic.startWrite()
            try {
                output.write(text.toByteArray())
                atomic.finishWrite(output)
            } catch (caught: Exception) {
                atomic.failWrite(output)
                throw IllegalStateException("模板保存失败，请重试")
            }
            mutable.value = infos(); Unit
        }
    }

    override fun reset(id: String) {
        synchronized(fileLock) {
            val target = file(id)
            AtomicFile(target).delete()
            // Reset counts as done only if neither the file nor its backup remains.
            check(!target.exists() && !File(target.path + ".bak").exists()) { "恢复默认失败，请重试" }
            mutable.value = infos()
        }
    }

    companion object {
        internal val ids = listOf("digest", "review", "ask", "things", "merge")
        /**
         * The lock lives in the companion object, so every instance in the process shares it.
         */
        internal val fileLock = Any()
    }
}
