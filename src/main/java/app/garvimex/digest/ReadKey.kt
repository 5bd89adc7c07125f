/*
 * Adapts the settings' readKey to a () -> String? function, null included.
 */
package app.garvimex.digest

internal class ReadKey(
  private val settings: AndroidDigestSettings,
) : () -> String? {
  override fun invoke(): String? = settings.readKey()
}
