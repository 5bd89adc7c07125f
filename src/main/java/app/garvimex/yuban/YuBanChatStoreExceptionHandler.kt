/*
 * Logs uncaught failures from chat background coroutines as warnings through one shared exception
 * handler.
 */
package app.garvimex.yuban

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

val YuBanChatStoreExceptionHandler: CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Cancellation is how coroutines normally stop, so it is not logged as a failure.
            if (exception !is CancellationException) {
                Log.w("YuBanChat", "会话后台任务异常", exception)
            }
        }
    }
