/*
 * Exposed as a () -> Long; shifts whenever the device time changes.
 */
package app.garvimex.digest

/** 系统墙钟时间（毫秒）。 */
internal object NowMillis : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
