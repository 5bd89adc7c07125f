/*
 * Folds parse failures into the current PushTrace. localRecord turns a malformed stored record
 * into a skipped entry and returns null, while responseJson reports an unparsable service reply as
 * a PushFailure.
 */
@file:JvmName("PushDiagnosticsKt")

package app.garvimex.push

import java.time.DateTimeException
import java.util.concurrent.CancellationException
import org.json.JSONException

fun <T> localRecord(kind: String, id: Long, block: () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (e is JSONException || e is IllegalArgumentException ||
            e is ClassCastException || e is DateTimeException
        ) {
            PushTrace.current()?.also { trace ->
                trace.skipped += "$kind:$id"
                trace.exception = e::class.java.simpleName
            }
            null
        } else {
            throw e
        }
    }

fun <T> responseJson(block: () -> T): T {
    val trace = PushTrace.current()
    val returnStage = trace?.stage
    // The earlier stage is restored only on success, so a failure leaves the parse stage in the
    // trace.
    trace?.stage = "解析回复"
    return try {
        block().also { if (returnStage != null) trace?.stage = returnStage }
    } catch (e: JSONException) {
        trace?.exception = e::class.java.simpleName
        throw PushFailure("服务返回了无法识别的内容：地址可能指向了网页而不是接口")
    }
}
