package app.garvimex.yuban

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class YuBanChatStore(context: Context) {
    private val prefs: SharedPreferences = context.yubanPrefs()
    private val dao: YubanChatDao = YubanDatabase.get(context).yubanChatDao()
    private var currentId: String = ""
    private val sessionList = MutableStateFlow<List<ChatSessionSummary>>(emptyList())

    private suspend fun touchConversation(conversationId: String, firstUserText: String?) {
        // An unknown conversation id changes nothing and publishes no list.
        val cur = dao.conversation(conversationId) ?: return
        val count = dao.count(conversationId)
        val newTitle = when {
            // The caller's text is used as-is, without trimming or truncation, only while the
            // stored count is still zero. Otherwise the title is the first user message with
            // newlines flattened, trimmed and cut to 20 characters, then the old title, then
            // "新会话".
            cur.messageCount == 0 && !firstUserText.isNullOrBlank() -> firstUserText
            else -> dao.firstUserContent(conversationId)?.replace('\n', ' ')?.trim()?.take(20)
                ?.takeIf { it.isNotBlank() } ?: cur.title.ifBlank { "新会话" }
        }
        dao.touch(conversationId, newTitle, System.currentTimeMillis(), count)
        refreshSessions()
    }

    private suspend fun refreshSessions() { publishSessions() }

    private suspend fun publishSessions() {
        val rows = dao.conversations()
        sessionList.value = rows.map { c ->
            ChatSessionSummary(
                id = c.id,
                title = c.title.ifBlank { "新会话" },
                messageCount = c.messageCount,
                updatedAt = c.updatedAt,
                isCurrent = c.id == currentId,
            )
        }
    }

    // One-time import of the chat history kept in SharedPreferences into the database.
    private suspend fun migrateFromPrefs() {
        // Runs once: the flag is also set when nothing was found, and JSON that fails to parse is
        // swallowed by runCatching, so the flag is still set with nothing imported.
        if (prefs.getBoolean(KEY_ROOM_MIGRATED, false)) return
        val sessionsJson = prefs.getString(KEY_SESSIONS, null)
        val legacyItemsJson = prefs.getString(KEY_ITEMS, null)
        val conversations = mutableListOf<YubanConversationEntity>()
        val messages = mutableListOf<YubanMessageEntity>()
        var migratedCurrent = ""
        // The "sessions" format wins; "items" is read only when no "sessions" value is stored.
        if (sessionsJson != null) runCatching {
            val root = JSONObject(sessionsJson)
            migratedCurrent = root.optString("current")
            val arr = root.optJSONArray("sessions") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val cid = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                val mArr = o.optJSONArray("messages") ?: JSONArray()
                val msgs = parseLegacyMessages(mArr, cid)
                messages += msgs
                val title = o.optString("title").ifBlank { titleFor(msgs) }
                conversations += YubanConversationEntity(
                    id = cid, title = title,
                    updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                    messageCount = msgs.size,
                    remoteSynced = false,
                )
            }
        }
        else if (legacyItemsJson != null) runCatching {
            val arr = JSONArray(legacyItemsJson)
            val msgs = parseLegacyMessages(arr, "legacy")
            if (msgs.isNotEmpty()) {
                val cid = UUID.randomUUID().toString()
                // Messages are parsed under a placeholder id, then moved to a fresh random
                // conversation id.
                messages += msgs.map { it.copy(conversationId = cid) }
                conversations += YubanConversationEntity(
                    id = cid, title = titleFor(msgs), updatedAt = System.currentTimeMillis(),
                    messageCount = msgs.size,
                )
            }
        }
        if (conversations.isEmpty()) {
            prefs.edit().putBoolean(KEY_ROOM_MIGRATED, true).apply()
            return
        }
        dao.upsertConversations(conversations)
        if (messages.isNotEmpty()) dao.upsertMessages(messages)
        // The flag is written only after both upserts, so if one throws, the import runs again on
        // the next call.
        prefs.edit().putBoolean(KEY_ROOM_MIGRATED, true).putString(KEY_ROOM_CURRENT, migratedCurrent).apply()
    }

    private fun parseLegacyMessages(arr: JSONArray, conversationId: String): List<YubanMessageEntity> {
        val list = mutableListOf<YubanMessageEntity>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            list += YubanMessageEntity(
                id = id,
                conversationId = conversationId,
                role = o.optString("role").ifBlank { "assistant" },
                content = o.optString("text").normalizeEscapedText(),
                timestamp = o.optLong("createdAt", System.currentTimeMillis() + i),
                seq = i.toLong(),
                taskId = if (o.isNull("taskId")) null else o.optString("taskId").takeIf { it.isNotBlank() },
                pending = o.optBoolean("pending", false),
                failed = o.optBoolean("failed", false),
                status = if (o.isNull("status")) null else o.optString("status").takeIf { it.isNotBlank() },
            )
        }
        return list
    }

    private fun titleFor(msgs: List<YubanMessageEntity>): String =
        msgs.firstOrNull { it.role == "user" }?.content?.replace('\n', ' ')?.trim()?.take(20)
            ?.takeIf { it.isNotBlank() } ?: "新会话"

    private fun YubanMessageEntity.toChat(): ChatMessage = ChatMessage(
        id = id, role = role, text = content.normalizeEscapedText(), createdAt = timestamp,
        taskId = taskId, pending = pending, failed = failed, status = status,
    )

    private fun ChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity =
        YubanMessageEntity(id = id, conversationId = conversationId, role = role, content = text,
            timestamp = createdAt, seq = seq, taskId = taskId, pending = pending, failed = failed, status = status)

    private fun RemoteChatMessage.toEntity(conversationId: String, seq: Long): YubanMessageEntity =
        YubanMessageEntity(id = id, conversationId = conversationId, role = role, content = content,
            timestamp = timestamp, seq = seq)

    private companion object {
        const val KEY_ROOM_MIGRATED = "room_migrated"
        const val KEY_ROOM_CURRENT = "room_current"
        const val KEY_SESSIONS = "sessions"
        const val KEY_ITEMS = "items"
    }
}
