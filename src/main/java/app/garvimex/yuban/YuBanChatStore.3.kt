package app.garvimex.yuban

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// Loads older chat messages into the window and fetches them from the server when the
// local store has none. Members used here but declared elsewhere in the class:
//   val messages: MutableStateFlow<List<ChatMessage>>
//   val loadingOlder: MutableStateFlow<Boolean>
//   val hasMoreOlder: MutableStateFlow<Boolean>
//   private suspend fun updateCursors(conversationId: String, timestamps: List<Long>, fullyCached: Boolean)
//   private suspend fun refreshSessions()
//   private fun YubanMessageEntity.toChat(): ChatMessage
//   private fun RemoteChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity
class YuBanChatStore(
    private val api: YuBanApi,
    private val dao: YubanChatDao,
    private val storeDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
) {
    private var pagedOlder = false

    /** Cursor for loadOlder pagination. (timestamp, seq) of the oldest row
     *  currently in the rendered window. */
    private var windowOldest: Pair<Long, Long>? = null

    private var currentId: String = ""

    /** Prepends the next page of older messages to [messages] and returns how many were added. */
    suspend fun loadOlder(): Int = withContext(storeDispatcher) {
        val conversationId = currentId
        val (oldestTs, oldestSeq) = windowOldest ?: return@withContext 0
        // Only one load runs at a time. A blank id, a missing cursor or a load already in flight
        // returns 0 and leaves every flag unchanged.
        if (conversationId.isBlank() || loadingOlder.value) return@withContext 0
        loadingOlder.value = true
        try {
            var rows = dao.older(conversationId, oldestTs, oldestSeq, OLDER_BATCH)
            if (rows.isEmpty()) {
                // Nothing older is cached locally; try the server.
                rows = fetchOlderFromServer(conversationId, oldestTs, oldestSeq)
            }
            if (rows.isEmpty()) {
                hasMoreOlder.value = false
                return@withContext 0
            }
            pagedOlder = true
            // Taking rows.last() as the new cursor means the page comes newest-first. Reversing it
            // puts it oldest-first so it can sit ahead of the current window.
            val older = rows.asReversed().map { it.toChat() }
            messages.value = older + messages.value
            windowOldest = rows.last().let { it.timestamp to it.seq }
            // Derive "more" from the store's real depth at the advanced cursor.
            val (nextTs, nextSeq) = windowOldest!!
            hasMoreOlder.value = dao.olderCount(conversationId, nextTs, nextSeq) > 0
            rows.size
        } finally {
            // Cleared even on early return or exception, so later loads are not blocked.
            loadingOlder.value = false
        }
    }

    private suspend fun fetchOlderFromServer(
        conversationId: String,
        oldestTs: Long,
        oldestSeq: Long,
    ): List<YubanMessageEntity> {
        val conversation = dao.conversation(conversationId) ?: return emptyList()
        val remoteId = conversation.remoteId ?: return emptyList()
        // Page from the oldest synced point, or from the window cursor if nothing
        // has been synced yet.
        val cursor = conversation.oldestSyncedAt.takeIf { it > 0L } ?: oldestTs
        val result = api.conversationMessages(remoteId, OLDER_BATCH, cursor)
        // Any non-Ok result counts as empty, which then sets hasMoreOlder to false.
        if (result !is ApiResult.Ok) return emptyList()
        val remote = result.value
        if (remote.isEmpty()) return emptyList()
        // seq is the message's index within this page, 0 to 29.
        dao.upsertMessages(remote.mapIndexed { index, message -> message.toEntity(conversationId, index.toLong()) })
        updateCursors(
            conversationId = conversationId,
            timestamps = remote.map(RemoteChatMessage::timestamp),
            fullyCached = conversation.fullyCached,
        )
        refreshSessions()
        // Re-query after the upsert so the result holds only rows strictly older than the window
        // cursor, in the same order and batch limit as the local read.
        return dao.older(conversationId, oldestTs, oldestSeq, OLDER_BATCH)
    }

    private companion object {
        const val OLDER_BATCH = 30
    }
}
