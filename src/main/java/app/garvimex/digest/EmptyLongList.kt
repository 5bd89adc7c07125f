/*
 * Suspending stub that ignores its input and returns an empty list.
 */
package app.garvimex.digest

internal object EmptyLongList {
  suspend fun invoke(list: List<Long>): List<Long> = emptyList()
}
