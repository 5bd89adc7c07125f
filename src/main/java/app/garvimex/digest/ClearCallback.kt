/*
 * Adapts LlmFailover.clear into a plain callback that takes a provider key.
 */
package app.garvimex.digest

internal class ClearCallback(private val failover: LlmFailover) : (String) -> Unit {
    override fun invoke(providerKey: String) {
        failover.clear(providerKey)
    }
}
