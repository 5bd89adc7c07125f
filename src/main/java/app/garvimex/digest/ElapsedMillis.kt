/*
 * Exposed as a () -> Long; unaffected by device wall-clock changes.
 */
package app.garvimex.digest

import android.os.SystemClock

/** 开机以来的单调时钟（毫秒）。 */
internal object ElapsedMillis : () -> Long {
  override fun invoke(): Long = SystemClock.elapsedRealtime()
}
