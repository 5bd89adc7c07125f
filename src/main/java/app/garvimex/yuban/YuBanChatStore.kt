package app.garvimex.yuban

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class YuBanChatStore(
    context: Context,
    private val api: YuBanApi,
    private val database: YubanChatDatabase = YubanChatDatabase.get(context),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val onWorkspaceChanged: () -> Unit = {},
) {
    private val prefs = context.getSharedPreferences("yuban_chat", Context.MODE_PRIVATE)
    private val dao = database.chat()
    // Runs the store's work one job at a time on a single IO thread.
    private val storeDispatcher = io.limitedParallelism(1)
    // Keeps a failed job from taking down the store's scopes.
    private val crashGuard = CoroutineExceptionHandler { _, _ -> }
    private val scope = CoroutineScope(SupervisorJob() + storeDispatcher + crashGuard)
    // Network work runs on its own scope, apart from the store's single-thread dispatcher.
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + crashGuard)
    private var currentId: String = ""
    private var boundSessionId: String? = null
    private var windowOldest: Pair<Long, Long>? = null
    private var pagedOlder = false
    val messages = MutableStateFlow<List<ChatMessage>>(emptyList()); val sessionList = MutableStateFlow<List<ChatSessionSummary>>(emptyList()); val currentSession = MutableStateFlow("")
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending
    // Runtime-only set of sessions whose agent is still running.
    private val _running = MutableStateFlow<Set<String>>(emptySet())
    private val runningLock = Any()
    val runningSessions: StateFlow<Set<String>> = _running
    val loadingOlder = MutableStateFlow(false)
    val hasMoreOlder = MutableStateFlow(false)
    val syncing = MutableStateFlow(false)
    // Latest sync notice for the UI, or null when there is none.
    val syncNotice = MutableStateFlow<String?>(null)
    val ready = MutableStateFlow(false)

    private companion object {
        const val KEY_CURRENT = "room_current"
        const val KEY_REMOTE_SESSION = "room_remote_session"
        const val KEY_MIGRATED = "room_migrated"
        const val PAGE_SIZE = 30
        // Two minutes: 2 × 60,000 = 120,000 ms.
        const val FULL_CACHE_TTL_MS = 2 * 60_000L
    }

    // Restore runs on the single-thread scope, like the other jobs that read and write currentId.
    init { scope.launch { restore() } }

    private suspend fun restore() {
        val savedCurrent = prefs.getString(KEY_CURRENT, null).orEmpty()
        // The local transcript is loaded before syncing with the server.
        // One-time import of the old SharedPreferences history when the
        // database has no conversations yet.
        if (dao.conversations().isEmpty()) migrateFromPrefs()
        // Migration may import nothing, so a fresh empty row is created here and the lookups below
        // have a conversation to choose.
        if (dao.conversations().isEmpty()) createSessionRow()
        val restored = dao.conversations()
        // A saved remote id is kept only while its row still exists; otherwise the conversation
        // with the most messages is bound.
        val remote = prefs.getString(KEY_REMOTE_SESSION, null)
            ?.takeIf { id -> restored.any { it.id == id } }
            ?: restored.maxByOrNull { it.messageCount } // 兜底：取消息最多的会话
        boundSessionId = remote
        // Saves the fallback choice so later launches bind the same session even if message counts
        // change.
        remote?.let { prefs.edit().putString(KEY_REMOTE_SESSION, it).apply() }
        // Keep the saved selection while its row still exists, otherwise fall
        // back to the first conversation.
        currentId = (if (savedCurrent in restored.map { it.id }) savedCurrent else null)
            ?: restored.firstOrNull()?.id.orEmpty()
        currentSession.value = currentId
        publishSessions()
        publishSending()
        loadWindow(currentId)
        // Marked ready once the local window is loaded, so the UI can show the cached transcript
        // before the network sync finishes.
        ready.value = true
        sync(currentId, force = false)
    }

    fun newSession() {
        scope.launch {
            val current = dao.conversation(currentId)
            // Reuse the current conversation while it is empty and not running.
            if (current != null && dao.count(currentId) == 0 && currentId !in _running.value) {
                publishSending(); return@launch
            }
            val row = createSessionRow()
            currentId = row.id
            currentSession.value = currentId
            publishSending()
            // Persisted so the next restore reselects this conversation.
            prefs.edit().putString(KEY_CURRENT, currentId).apply()
            // A new conversation has no messages, so paging state is reset and no older page is
            // offered.
            windowOldest = null
            pagedOlder = false
            messages.value = emptyList()
            hasMoreOlder.value = false
            syncNotice.value = null
            publishSessions()
        }
    }
}
