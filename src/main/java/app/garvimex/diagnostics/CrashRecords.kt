/*
 * Records uncaught exceptions as text files in a "crash" folder under the app's files directory,
 * then hands control back to the earlier default handler or ends the process. installHandler wraps
 * whatever handler was already set. record builds the text with trace, writes it to a .part file,
 * syncs it, renames it to .txt and keeps only the newest 10. files, latestAt and dump read the
 * same folder back, relying on names that start with a zero-padded millisecond time, so name order
 * is time order. record and files lock on the same instance.
 */
package app.garvimex.diagnostics

import android.content.Context
import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.system.exitProcess

/** 捕获未处理异常，当场落盘。 */
class CrashRecords(context: Context) {

    private val dir = File(context.filesDir, "crash")
    /**
     * Built once at construction, so the crash path only reads a stored string.
     */
    private val version: String = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .let { "versionName=${it.versionName} versionCode=${it.longVersionCode}" }

    /** 安装为默认的未捕获异常处理器。 */
    fun installHandler() {
        // Read before replacing it, so the new handler can delegate to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(handler(previous))
    }

    // 先记录，再交给原处理器；没有原处理器就结束进程。
    internal fun handler(previous: Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler =
        Thread.UncaughtExceptionHandler { thread, throwable ->
            runCatching { record(thread, throwable) }
            // runCatching above swallows any failure in record, so this hand-off or the process
            // kill still happens.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else { Process.killProcess(Process.myPid()); exitProcess(10) }
        }

    /**
     * Two threads crashing together write and prune one after the other; the lock is reentrant, so
     * the files() call inside still works.
     */
    @Synchronized
    @Throws(IOException::class)
    internal fun record(thread: Thread, error: Throwable, at: Long = System.currentTimeMillis()) {
        // Throws IllegalStateException if the folder can't be made; the handler's runCatching
        // absorbs it.
        check(dir.isDirectory || dir.mkdirs())
        val body = buildString {
            appendLine("at=$at $version")
            val tname = thread.name
            // matches needs the whole name to fit, so "pool-2-thread-7" is kept while
            // "upload-worker" is logged as a custom thread.
            val named = if (tname.matches(THREAD_NAMES)) tname else null
            appendLine("thread=${named ?: "自定义线程"} id=${thread.id}")
            // An identity set prints a throwable reached twice only once, even when distinct
            // throwables compare equal.
            trace(Collections.newSetFromMap(IdentityHashMap()), this, error, 0)
        }
        // 文件名就是时间；先写临时文件，再整份改名，半截的不可见。
        val name = "%019d-%s.txt".format(at, UUID.randomUUID())
        val final = File(dir, name)
        val part = File(dir, "$name.part")
        try {
            FileOutputStream(part).use {
                it.write(body.toByteArray())
                // 在 rename 之前。否则断电窗口可以交出一个名字是 .txt、内容没落盘的文件。
                it.fd.sync()
            }
            check(part.renameTo(final))
            // With 11 files, dropLast(10) leaves only the oldest to delete; a failed delete
            // throws, and finally still runs.
            files().dropLast(10).forEach { check(it.delete()) }
        } finally {
            // rename 成功后 part 已不存在，这里只清理失败留下的临时文件。
            part.delete()
        }
    }

    /**
     * depth counts cause and suppressed hops; each throwable prints at most 128 frames and 4
     * suppressed entries.
     */
    private fun trace(seen: MutableSet<Throwable>, out: StringBuilder, t: Throwable, depth: Int) {
        // 手造循环可以把 suppressed 图画成指数大，深度看不见。
        if (depth >= MAX_CAUSE_DEPTH || !seen.add(t)) return
        out.appendLine("exception=${t.javaClass.name}")
        // Only class name and line number per frame.
        t.stackTrace.take(MAX_FRAMES).forEach { out.appendLine("  ${it.className}:${it.lineNumber}") }
        t.cause?.let { out.appendLine("cause:"); trace(seen, out, it, depth + 1) }
        t.suppressed.take(MAX_SUPPRESSED).forEach {
            out.appendLine("suppressed:"); trace(seen, out, it, depth + 1)
        }
    }

    @Synchronized
    fun files(): List<File> = dir.listFiles().orEmpty()
        .filter { it.isFile && it.extension == "txt" }
        // 名字以零填充的毫秒时刻开头。字典序就是时间序，不碰 lastModified。
        .sortedBy { it.name }

    /**
     * Parses the millisecond prefix of the newest name, for example "0000000000000000042-…" gives
     * 42; null when there are no files or the prefix isn't a number.
     */
    fun latestAt(): Long? = files().lastOrNull()?.name?.substringBefore('-')?.toLongOrNull()

    /**
     * Newest 10 records, oldest first; empty string when there are none.
     */
    fun dump(): String = files().takeLast(10).joinToString("\n") { it.readText() }

    private companion object {
        const val MAX_CAUSE_DEPTH = 8
        const val MAX_FRAMES = 128
        const val MAX_SUPPRESSED = 4
        // 只保留已知的系统线程名，其余一律记为自定义线程。
        val THREAD_NAMES = Regex(
            "main|Thread-[0-9]+|DefaultDispatcher-worker-[0-9]+" +
                "|pool-[0-9]+-thread-[0-9]+|WM.task-[0-9]+",
        )
    }
}
