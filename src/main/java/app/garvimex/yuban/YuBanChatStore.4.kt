package app.garvimex.yuban

import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class YuBanChatStore. This part holds the conversation sync routines:
// they fetch remote conversations and messages, store them locally and update the sync state.
// Members used here, declared in other parts:
//   private suspend fun mergeRemote(conversationId: String, list: List<RemoteChatMessage>, fullyCached: Boolean)
//   private suspend fun refreshAfterSync(conversationId: String)
//   private suspend fun refreshSessions()
//   private fun RemoteChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity
class YuBanChatStore(
    private val dao: YubanChatDao,
    private val api: YuBanApi,
) {
    private var boundSessionId: String? = null
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    private val syncing = MutableStateFlow(false)
    private val syncNotice = MutableStateFlow<String?>(null)

    private suspend fun sync(conversationId: String, force: Boolean) {
        if (conversationId.isBlank()) return
        // Load the cached conversation first.
        val cached = dao.conversation(conversationId) ?: return
        // Checked after the suspending lookup, so a sync for a session that is no longer bound
        // stops before any network work.
        if (conversationId != boundSessionId) return
        // Refetch when forced, when the cache is only partial, or once SYNC_TTL_MS (120000 ms) has
        // passed since the last sync.
        val stale = force || !cached.fullyCached ||
            System.currentTimeMillis() - cached.lastSyncedAt >= SYNC_TTL_MS
        if (!stale) return

        // Set only after the staleness checks, so early returns never touch the flag.
        syncing.value = true
        try {
            val apiId = cached.remoteId
            if (apiId == null) {
                // No remote id bound yet: fall back to a full snapshot.
                syncFull(conversationId); return
            }
            // Pull only what's newer than what we have.
            val since = cached.newestSyncedAt.takeIf { it > 0 }
            val window = PAGE_SIZE
            val result = api.conversationMessages(
                conversationId = apiId,
                limit = window,
                afterCursor = since,
            )
            when (result) {
                is ApiResult.Ok -> {
                    mergeRemote(conversationId, result.value, cached.fullyCached)
                    syncNotice.value = null
                }
                is ApiResult.HttpError -> {
                    // On 404 or 405, fall back to a full snapshot.
                    if (result.code == 404 || result.code == 405) {
                        syncFull(conversationId)
                    } else {
                        syncNotice.value = "同步失败：HTTP ${result.code}，正在显示本地缓存"
                    }
                }
                is ApiResult.Unauthorized -> syncNotice.value = "令牌失效，正在显示本地缓存"
                is ApiResult.NetworkError -> syncNotice.value = "离线：正在显示本地缓存"
                ApiResult.NoToken -> syncNotice.value = "还没填写令牌，正在显示本地缓存"
            }
        } finally {
            // Runs on every exit, including the syncFull fallbacks and exceptions, so the flag
            // cannot stay set.
            syncing.value = false
        }
    }

    /** Full snapshot fallback (initial load or incremental not supported). */
    private suspend fun syncFull(conversationId: String) {
        when (val snap = api.conversationSnapshot()) {
            is ApiResult.Ok -> {
                // Re-read after the network call; if the conversation row is gone by then, the
                // snapshot is dropped.
                val cached = dao.conversation(conversationId) ?: return
                val conv = snap.value
                // Bind the snapshot's remote id if none is bound yet.
                val apiId = cached.remoteId ?: conv.id
                // An existing remote id is kept even if the snapshot's id differs.
                if (cached.remoteId == null) dao.bindRemote(conversationId, apiId)

                // The sequence is the snapshot order, starting at 0.
                val entities = conv.messages.mapIndexed { index, message ->
                    message.toEntity(conversationId, index.toLong())
                }
                if (entities.isNotEmpty()) dao.upsertMessages(entities)
                val now = System.currentTimeMillis()
                // The count is read after the upsert, so it includes rows stored earlier. An empty
                // snapshot keeps the previous oldest and newest bounds.
                dao.markSynced(
                    conversationId,
                    synced = now,
                    count = dao.count(conversationId),
                    oldest = conv.messages.minOfOrNull { it.timestamp } ?: cached.oldestSyncedAt,
                    newest = conv.messages.maxOfOrNull { it.timestamp } ?: cached.newestSyncedAt,
                    fully = true,
                )
                syncNotice.value = null
                refreshSessions()
                refreshAfterSync(conversationId)
            }
            is ApiResult.Unauthorized -> syncNotice.value = "令牌失效，正在显示本地缓存"
            is ApiResult.HttpError -> syncNotice.value = "同步失败：HTTP ${snap.code}，正在显示本地缓存"
            is ApiResult.NetworkError -> syncNotice.value = "离线：正在显示本地缓存"
            ApiResult.NoToken -> syncNotice.value = "还没填写令牌，正在显示本地缓存"
        }
    }

    private companion object {
        const val PAGE_SIZE = 30
        const val SYNC_TTL_MS = 2 * 60 * 1000L
    }
}
