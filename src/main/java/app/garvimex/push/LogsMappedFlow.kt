/*
 * Re-emits each upstream log list trimmed to its first limit entries, limit clamped to 0..100, so
 * 250 keeps 100.
 */
package app.garvimex.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LogsMappedFlow(
  private val upstream: Flow<List<PushLog>>,
  private val limit: Int,
) : Flow<List<PushLog>> {
  override suspend fun collect(collector: FlowCollector<List<PushLog>>) {
    upstream.collect { logs ->
      collector.emit(logs.take(limit.coerceIn(0, 100)))
    }
  }
}
