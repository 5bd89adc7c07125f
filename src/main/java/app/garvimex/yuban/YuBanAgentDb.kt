/*
 * Converts agents and approval requests to and from their cached database rows and back. Each
 * toRow stamps the row with cachedAt, which defaults to the current clock, and the reverse
 * mappings drop that timestamp. Agent rows flatten persona and counts into plain columns, which
 * toSummary regroups.
 */
package app.garvimex.yuban

/**
 * Instructions and workspaceRoot come only from the optional detail, so a row written without one
 * stores empty strings for both.
 */
fun AgentSummary.toRow(
    now: Long = System.currentTimeMillis(),
    detail: AgentDetail? = null,
) = YubanAgentEntity(
    id = id,
    name = name,
    role = persona.role,
    tone = persona.tone,
    permissions = permissions,
    modelTier = modelTier,
    status = status,
    owner = owner,
    running = counts.running,
    waitingApproval = counts.waitingApproval,
    total = counts.total,
    lastActivityAt = lastActivityAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
    version = version,
    instructions = detail?.instructions ?: "",
    workspaceRoot = detail?.workspace?.root ?: "",
    cachedAt = now,
)

/**
 * Persona is rebuilt from role, tone and the stored instructions column, and workspaceRoot is not
 * carried back.
 */
fun YubanAgentEntity.toSummary() = AgentSummary(
    id = id,
    name = name,
    persona = AgentPersona(role, tone, instructions),
    permissions = permissions,
    modelTier = modelTier,
    status = status,
    owner = owner,
    counts = AgentCounts(running, waitingApproval, total),
    lastActivityAt = lastActivityAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
    version = version,
)

// A caller-supplied status, when given, replaces the request's own status.
fun ApprovalRequest.toRow(
    now: Long = System.currentTimeMillis(),
    status: String? = null,
) = YubanApprovalEntity(
    id = id,
    agentId = agentId,
    taskId = taskId,
    title = title,
    impact = impact,
    kind = kind,
    source = source,
    status = status ?: this.status,
    token = token,
    expiresAt = expiresAt,
    createdAt = createdAt,
    legacyActionId = legacyActionId,
    cachedAt = now,
)

/**
 * The returned status is whatever was stored, including any override given to toRow.
 */
fun YubanApprovalEntity.toRequest() = ApprovalRequest(
    id = id,
    source = source,
    agentId = agentId,
    taskId = taskId,
    title = title,
    impact = impact,
    kind = kind,
    status = status,
    token = token,
    expiresAt = expiresAt,
    createdAt = createdAt,
    legacyActionId = legacyActionId,
)
