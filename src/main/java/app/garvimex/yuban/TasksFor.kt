package app.garvimex.yuban

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads every agent's tasks concurrently and merges them in agent order.
internal suspend fun YuBanAgentStore.tasksFor(
    agents: List<AgentSummary>,
): List<TaskItem> = coroutineScope {
    agents.map { agent ->
        async {
            // Any non-Ok result yields no tasks for that agent, so one failing agent never drops
            // the others.
            when (val result = api.agentTasks(agent.id)) {
                is ApiResult.Ok -> result.value
                else -> emptyList()
            }
        }
    }.flatMap { it.await() }
}
