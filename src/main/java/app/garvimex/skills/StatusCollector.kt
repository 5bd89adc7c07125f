/*
 * Flow collector that writes each emitted status map, keyed by skill id, into the repository's
 * state.
 */
package app.garvimex.skills

import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val repository: LocalSkillRepository,
) : FlowCollector<Map<String, SkillStatus>> {
    override suspend fun emit(value: Map<String, SkillStatus>) {
        repository.state.value = value
    }
}
