/*
 * Carries the progress of one push through a coroutine. run creates a fresh trace and binds it as
 * a thread-local context element, so current() inside the block returns it. Code elsewhere updates
 * stage and fills skipped and notices. success and requireContent turn skipped records into a
 * summary text or a failure.
 */
package app.garvimex.push

import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

class PushTrace {
    var stage: String = "打包本地数据"
    var exception: String = ""
    val skipped = linkedSetOf<String>()
    val notices = linkedSetOf<String>()

    fun success(text: String): String =
        if (skipped.isEmpty()) text else "已推送；有 ${skipped.size} 条记录格式异常，已跳过"

    fun requireContent(count: Int) {
        if (count == 0 && skipped.isNotEmpty())
            throw PushFailure("本地有 ${skipped.size} 条记录格式异常，无法生成推送内容")
    }

    companion object {
        val local = ThreadLocal<PushTrace?>()
        fun current() = local.get()

        suspend fun <T> run(block: suspend (PushTrace) -> T): T {
            val trace = PushTrace()
            return withContext(local.asContextElement(trace)) { block(trace) }
        }
    }
}
