/*
 * Builds a local problem report file for the user to export, and tracks a crash the user hasn't
 * acknowledged yet. At construction, unseen holds CrashRecords.latestAt only if it is newer than
 * the stored "seenCrashAt". dismissCrashNotice saves that time and clears the flow. export runs on
 * the IO dispatcher. It gathers version, device and preview info, the crash dump and several
 * diagnostics sections. It then deletes the temporary stats file and writes the scrubbed text
 * under cacheDir/problem-reports.
 */
package app.garvimex.diagnostics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.garvimex.AppGraph
import app.garvimex.backup.BackupDiagnostics
import app.garvimex.capture.CaptureStatsRepository
import app.garvimex.envsound.LocalEnvSoundRepository
import app.garvimex.push.PushDiagnostics
import app.garvimex.update.AppUpdater
import app.garvimex.update.UpdateDiagnostics
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 本机问题记录。日志在用户手机上，用户主动导出。 */
class LocalProblemReports(
    private val context: Context,
    private val crashes: CrashRecords,
    private val stats: CaptureStatsRepository,
    private val updater: AppUpdater,
) : ProblemReports {

    private val prefs: SharedPreferences = context.getSharedPreferences("problem-reports", Context.MODE_PRIVATE)
    /**
     * Set only here and cleared in dismissCrashNotice; for example, latest 500 and seen 400 gives
     * 500, while seen 500 gives null.
     */
    private val unseen = MutableStateFlow(
        crashes.latestAt()?.takeIf { it > prefs.getLong("seenCrashAt", 0) },
    )
    override val lastCrashAt: StateFlow<Long?> = unseen.asStateFlow()

    override fun dismissCrashNotice() {
        // commit writes synchronously; if it fails, check throws before the next line, so the
        // notice stays.
        unseen.value?.let { check(prefs.edit().putLong("seenCrashAt", it).commit()) }
        unseen.value = null
    }

    override suspend fun export(): File = withContext(Dispatchers.IO) {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        val generated = Instant.now()
        // Returns a temporary file that is read below and deleted in finally even if building the
        // text throws.
        val diagnostics = stats.exportDiagnostics()
        // 只有本机实现才提供环境音识别诊断。
        val envSound = (AppGraph.envSound as? LocalEnvSoundRepository)?.diagnostics()
        val report = try {
            buildString {
                appendLine("煜办问题记录")
                appendLine("版本名=${pkg.versionName} versionCode=${pkg.longVersionCode}")
                appendLine("是否预览版=${updater.isPreviewBuild} 预览通道=${updater.previewChannel.value}")
                appendLine("手机型号=${Build.MANUFACTURER} ${Build.MODEL} 安卓版本=${Build.VERSION.RELEASE} API=${Build.VERSION.SDK_INT}")
                appendLine("生成时间=$generated")
                appendLine("\n最近闪退（最多 10 条）")
                appendLine(crashes.dump())
                appendLine("\n运行诊断")
                appendLine(diagnostics.readText())
                appendLine("\n环境音识别")
                appendLine(envSound.orEmpty())
                appendLine("\n推送诊断")
                appendLine(PushDiagnostics.dump(context.getSharedPreferences("push", Context.MODE_PRIVATE)))
                appendLine("\n更新诊断（最近 50 行）")
                // Keeps only the last 50 lines of the update log.
                appendLine(UpdateDiagnostics.dump(context).lines().takeLast(50).joinToString("\n"))
                appendLine("\n本机备份诊断（最近 50 行）")
                appendLine(BackupDiagnostics.dump(context))
            }
        } finally {
            // 临时诊断文件用完即删。
            diagnostics.delete()
        }
        val dir = File(context.cacheDir, "problem-reports").apply { if (!isDirectory) check(mkdirs()) }
        // Local time to the millisecond, for example "0305-142501-007".
        val stamp = DateTimeFormatter.ofPattern("MMdd-HHmmss-SSS")
            .withZone(ZoneId.systemDefault()).format(generated)
        // Scrubbing runs over the whole report just before writing.
        dir.resolve("煜办问题记录-${updater.currentVersion}-$stamp.txt")
            .apply { writeText(scrubProblemReport(report)) }
    }
}

/** 抹掉形似密钥或长令牌的串，按形抹，不按前缀。 */
fun scrubProblemReport(text: String): String = text
    .replace(Regex("sk-[A-Za-z0-9_-]+"), "[密钥已隐藏]") // OpenAI 形；其他厂商仍凭下条
    .replace(Regex("[A-Za-z0-9+/_-]{32,}={0,2}"), "[长串已隐藏]") // 按形抹，不管像不像 key
