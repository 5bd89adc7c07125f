/*
 * Sums codec waiting time, negatives as zero; output resets it, checkAlive throws at 30 seconds.
 */
package app.garvimex.transcribe

class ExportCodecWatchdog {
  private var waitingMillis = 0L

  fun waited(millis: Long) {
    waitingMillis += millis.coerceAtLeast(0)
  }

  fun output() {
    waitingMillis = 0
  }

  fun checkAlive() {
    check(waitingMillis < TIMEOUT_MILLIS) { "音频编码超时（编码器等待 30 秒无输出）" }
  }

  private companion object {
    const val TIMEOUT_MILLIS = 30_000L
  }
}
