/*
 * Describes one agent, with defaults for optional fields; getters derive labels and flags from its
 * strings.
 */
package app.garvimex.yuban

data class AgentSummary(
    val id: String,
    val name: String,
    val persona: AgentPersona = AgentPersona(),
    val permissions: String = "ask",
    val modelTier: String = "default",
    val status: String = "active",
    val owner: String = "local-user",
    val counts: AgentCounts = AgentCounts(),
    val lastActivityAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val version: Int = 1,
) {
    /**
     * Recomputed through agentPermissionLabel on every read, since it is a getter and not stored.
     */
    val permissionLabel: String get() = agentPermissionLabel(permissions)

    val tierLabel: String get() = agentTierLabel(modelTier)

    /**
     * Only the exact strings "paused" and "archived" set these flags; the default "active" sets
     * neither.
     */
    val isPaused: Boolean get() = status == "paused"

    val isArchived: Boolean get() = status == "archived"
}
