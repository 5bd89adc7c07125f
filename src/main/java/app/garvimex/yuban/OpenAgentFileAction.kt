package app.garvimex.yuban

/** Opens the agent file's content URL in the web state. */
internal class OpenAgentFileAction(
    private val store: YuBanAgentStore,
    private val agent: AgentSummary,
    private val entry: AgentFileEntry,
    private val web: YuBanWebState?,
) {
    suspend operator fun invoke() {
        val url = store.fileContentUrl(agent.id, entry.name)
        // When web is null the URL is still fetched, but nothing opens.
        web?.open(url ?: return, title = entry.name)
    }
}
