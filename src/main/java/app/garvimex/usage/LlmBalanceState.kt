/*
 * Bundles a fetched balance, an error message, a loading flag and a supported flag into one
 * immutable value, all empty or false by default.
 */
package app.garvimex.usage

data class LlmBalanceState(
    val balance: LlmBalance? = null,
    val error: String? = null,
    val loading: Boolean = false,
    val supported: Boolean = false,
)
