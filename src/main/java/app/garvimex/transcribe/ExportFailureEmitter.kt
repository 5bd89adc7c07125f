package app.garvimex.transcribe

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

/** Emits the user-facing export failure message for a coroutine cause. */
internal suspend fun FlowCollector<ExportProgress>.emitExportFailure(e: Throwable) = emit(
    when (e) {
        is IllegalStateException -> ExportProgress.Failed(
            e.message ?: "\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
        )
        is IOException -> ExportProgress.Failed(
            "\u5bfc\u51fa\u6587\u4ef6\u8bfb\u5199\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5269\u4f59\u7a7a\u95f4",
        )
        else -> ExportProgress.Failed(
            "\u97f3\u9891\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u5f55\u97f3\u6587\u4ef6\u540e\u91cd\u8bd5",
        )
    },
)
