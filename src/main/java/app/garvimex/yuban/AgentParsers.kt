/*
 * Converts server JSON responses into the app's agent, approval, audit, model-tier and file
 * models. Each single-item entry point accepts either a wrapper object (under "agent" or
 * "approval") or the bare object itself. Each list reader takes the first of two alternative array
 * keys that is present, or an empty array if neither is. Entries without a non-blank id, tier or
 * name are dropped rather than failing the list. Missing text and number fields get fixed
 * defaults, and several fields fall back to a snake_case or alternative key.
 */
package app.garvimex.yuban

import org.json.JSONArray
import org.json.JSONObject

object AgentParsers {
    /**
     * The "agents" array wins over "items", and camelCase activeAgentId wins over snake_case. If
     * neither array exists, the payload has no agents.
     */
    fun agents(raw: JSONObject): AgentsPayload {
        val array = raw.optJSONArray("agents") ?: raw.optJSONArray("items") ?: JSONArray()
        return AgentsPayload(
            agents = array.objectsOrEmpty().mapNotNull { parseAgent(it) },
            activeAgentId = raw.textOrNull("activeAgentId") ?: raw.textOrNull("active_agent_id"),
        )
    }

    /**
     * Returns null when the object, wrapped or bare, has no non-blank id.
     */
    fun agent(raw: JSONObject): AgentSummary? = parseAgent(raw.optJSONObject("agent") ?: raw)

    /**
     * Reuses parseAgent, so it returns null under the same condition. The nested objects are
     * optional: without them, root is empty, quota 0, view "tasks", 3 concurrent tasks and 60
     * minutes.
     */
    fun agentDetail(raw: JSONObject): AgentDetail? {
        val source = raw.optJSONObject("agent") ?: raw
        val summary = parseAgent(source) ?: return null
        val workspace = source.optJSONObject("workspace")
        val limits = source.optJSONObject("limits")
        val persona = source.optJSONObject("persona")
        return AgentDetail(
            summary = summary,
            workspace = AgentWorkspace(
                root = workspace?.optString("root").orEmpty(),
                quotaBytes = workspace?.optLong("quotaBytes", 0L) ?: 0L,
                defaultView = workspace?.optString("defaultView").orEmpty().ifBlank { "tasks" },
            ),
            limits = AgentLimits(
                maxConcurrentTasks = limits?.optInt("maxConcurrentTasks", 3) ?: 3,
                maxTaskMinutes = limits?.optInt("maxTaskMinutes", 60) ?: 60,
            ),
            instructions = persona?.optString("instructions").orEmpty(),
        )
    }

    /**
     * Only id is required. For example, {"id":"a1"} yields name "a1", permissions "ask", modelTier
     * "default", status "active", owner "local-user", version 1 and all counts 0. Because ifBlank
     * is used, an empty string counts as missing too.
     */
    private fun parseAgent(o: JSONObject): AgentSummary? {
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val persona = o.optJSONObject("persona")
        val counts = o.optJSONObject("counts")
        return AgentSummary(
            id = id,
            name = o.optString("name").ifBlank { id },
            persona = AgentPersona(
                role = persona?.optString("role").orEmpty(),
                tone = persona?.optString("tone").orEmpty(),
                instructions = persona?.optString("instructions").orEmpty(),
            ),
            permissions = o.optString("permissions").ifBlank { "ask" },
            modelTier = o.optString("modelTier").ifBlank { o.optString("model_tier").ifBlank { "default" } },
            status = o.optString("status").ifBlank { "active" },
            owner = o.optString("owner").ifBlank { "local-user" },
            counts = AgentCounts(
                running = counts?.optInt("running", 0) ?: 0,
                waitingApproval = counts?.optInt("waitingApproval", 0) ?: 0,
                total = counts?.optInt("total", 0) ?: 0,
            ),
            lastActivityAt = o.textOrNull("lastActivityAt"),
            createdAt = o.textOrNull("createdAt"),
            updatedAt = o.textOrNull("updatedAt"),
            version = o.optInt("version", 1),
        )
    }

    fun approvals(raw: JSONObject): List<ApprovalRequest> {
        // The key order is reversed from agents(): "items" is checked before "approvals".
        val array = raw.optJSONArray("items") ?: raw.optJSONArray("approvals") ?: JSONArray()
        return array.objectsOrEmpty().mapNotNull { parseApproval(it) }
    }

    fun approval(raw: JSONObject): ApprovalRequest? = parseApproval(raw.optJSONObject("approval") ?: raw)

    /**
     * When source is blank, it is inferred from the id prefix: "job_42" gives "job" and "abc"
     * gives "action". A blank title gets a fixed placeholder, impact falls back to summary and
     * token falls back to hash.
     */
    private fun parseApproval(o: JSONObject): ApprovalRequest? {
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        // A blank value becomes null, not an empty string.
        val legacy = o.optString("legacyActionId").takeIf { it.isNotBlank() }
        return ApprovalRequest(
            id = id,
            source = o.optString("source").ifBlank { if (id.startsWith("job_")) "job" else "action" },
            agentId = o.optString("agentId").ifBlank { o.optString("agent_id") },
            taskId = o.textOrNull("taskId") ?: o.textOrNull("task_id"),
            title = o.optString("title").ifBlank { "待确认操作" },
            impact = o.optString("impact").ifBlank { o.optString("summary") },
            kind = o.optString("kind"),
            status = o.optString("status").ifBlank { "pending" },
            token = o.optString("token").ifBlank { o.optString("hash") },
            expiresAt = o.textOrNull("expiresAt"),
            createdAt = o.textOrNull("createdAt"),
            legacyActionId = legacy,
        )
    }

    /**
     * Unlike approval(), this does not require an id, so id may be empty. A blank status falls
     * back to "decision".
     */
    fun approvalSnapshot(raw: JSONObject): ApprovalSnapshot {
        val approval = raw.optJSONObject("approval") ?: raw
        return ApprovalSnapshot(
            id = approval.optString("id"),
            status = approval.optString("status").ifBlank { approval.optString("decision") },
        )
    }

    fun audit(raw: JSONObject): List<AuditEntry> {
        val array = raw.optJSONArray("items") ?: raw.optJSONArray("entries") ?: JSONArray()
        return array.objectsOrEmpty().mapNotNull {
            // The return@mapNotNull inside the id expression skips the whole entry when id is
            // blank. "at" falls back to createdAt, actor defaults to "system" and type to "tool".
            AuditEntry(
                id = it.optString("id").takeIf { _ -> it.optString("id").isNotBlank() } ?: return@mapNotNull null,
                seq = it.optLong("seq", 0L),
                at = it.textOrNull("at") ?: it.textOrNull("createdAt"),
                agentId = it.textOrNull("agentId"),
                taskId = it.textOrNull("taskId"),
                actor = it.optString("actor").ifBlank { "system" },
                type = it.optString("type").ifBlank { "tool" },
                summary = it.optString("summary"),
                node = it.textOrNull("node"),
                hash = it.textOrNull("hash"),
                backfilled = it.optBoolean("backfilled", false),
            )
        }
    }

    fun tiers(raw: JSONObject): List<ModelTierInfo> {
        // There is no fallback key here: a missing "tiers" array returns an empty list at once.
        val array = raw.optJSONArray("tiers") ?: return emptyList()
        return array.objectsOrEmpty().mapNotNull {
            val tier = it.optString("tier").takeIf { value -> value.isNotBlank() } ?: return@mapNotNull null
            // A tier counts as available unless the server sends false. A blank label is derived
            // from the tier through agentTierLabel.
            ModelTierInfo(
                tier = tier,
                label = it.optString("label").ifBlank { agentTierLabel(tier) },
                provider = it.optString("provider"),
                model = it.optString("model"),
                available = it.optBoolean("available", true),
                via = it.optString("via"),
            )
        }
    }

    fun files(raw: JSONObject): List<AgentFileEntry> {
        val array = raw.optJSONArray("entries") ?: return emptyList()
        return array.objectsOrEmpty().mapNotNull {
            // Entries with a blank name are skipped, kind defaults to "file" and size to 0.
            AgentFileEntry(
                name = it.optString("name").takeIf { value -> value.isNotBlank() } ?: return@mapNotNull null,
                kind = it.optString("kind").ifBlank { "file" },
                size = it.optLong("size", 0L),
                updatedAt = it.textOrNull("updatedAt"),
            )
        }
    }
}
