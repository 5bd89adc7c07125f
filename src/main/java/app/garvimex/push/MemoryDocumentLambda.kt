/*
 * Suspending invoke that ignores its date and flags and returns null.
 */
package app.garvimex.push

import java.time.LocalDate

internal class MemoryDocumentLambda {
  suspend fun invoke(date: LocalDate, first: Boolean, second: Boolean): Nothing? = null
}
