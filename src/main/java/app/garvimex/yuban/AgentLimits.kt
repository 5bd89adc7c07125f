/*
 * Task limits, defaulting to three concurrent tasks and sixty minutes per task.
 */
package app.garvimex.yuban

data class AgentLimits(val maxConcurrentTasks: Int = 3, val maxTaskMinutes: Int = 60)
