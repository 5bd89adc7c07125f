/*
 * Pairs a url string with a path string as one value.
 */
package app.garvimex.digest

data class BalanceTemplate(val url: String, val path: String)
