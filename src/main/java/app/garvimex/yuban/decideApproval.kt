package app.garvimex.yuban

/**
 * 从点名册里按 id 找到审批，批准或带意见拒绝；找不到（已不在名单里）时返回 false。
 * The decision itself runs through startApprove / startReject and the approval gate.
 */
internal fun YuBanAgentStore.decideApproval(approvalId: String, decision: String, comment: String): Boolean {
    val ready = roster as? AgentRosterState.Ready ?: return false
    val approval = ready.approvals.firstOrNull { it.id == approvalId } ?: return false
    if (decision == "approve") startApprove(approval) else startReject(approval, comment)
    return true
}
