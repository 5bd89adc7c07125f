package app.garvimex.ask

import app.garvimex.data.AskConversationEntity
import app.garvimex.data.AskDao
import app.garvimex.data.AskMessageEntity
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * Every public call becomes a Command on one channel, and a single coroutine started in init
 * handles those commands in order. Only that loop changes the active conversation, so switches,
 * deletes and asks never interleave. Answers run in a separate job, which the loop cancels and
 * waits for before it handles any command that touches the active conversation.
 */
class RoomAskRepository(
    private val dao: AskDao,
    private val scope: CoroutineScope,
    private val hasKey: () -> Boolean,
    internal val engine: () -> AskEngine,
    internal val system: () -> String,
    internal val recommended: AskSuggestions,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timeoutMs: Long = 180_000L,
    private val readSelected: () -> Long? = { null },
    private val saveSelected: (Long) -> Unit = {},
    private val changes: AskChanges? = null,
    internal val contextReader: AskContextReader? = null,
) : AskRepository {

    internal sealed interface Command {
        data class Ask(val question: String, val source: AskSource? = null) : Command
        data class Resolve(val id: Long, val confirm: Boolean) : Command
        data class Open(val id: Long) : Command
        data class Rename(val id: Long, val title: String) : Command
        data class Delete(val id: Long) : Command
        data object Stop : Command
        data object New : Command
    }

    // UNLIMITED capacity means trySend never fails for lack of room, so calls from the UI never
    // suspend while the loop is busy.
    private val commands = Channel<Command>(Channel.UNLIMITED)
    // The message list the screen shows. The ids -1 and -2 mark the unsaved question and the
    // pending answer.
    internal val state = MutableStateFlow<List<AskMessage>>(emptyList())
    override val messages: StateFlow<List<AskMessage>> = state.asStateFlow()
    override val suggestions: StateFlow<List<String>> = recommended.questions
    // Holds the selected conversation id; every change to it is persisted through select.
    private val selected = MutableStateFlow<Long?>(null)
    override val currentConversation: StateFlow<Long?> = selected.asStateFlow()

    init {
        scope.launch {
            // A stored 0 means no conversation was selected.
            var active = when (val id = readSelected()) {
                // With nothing stored, the latest conversation is reopened; a stored id whose
                // conversation no longer exists also falls back to the latest.
                null -> dao.latest()
                0L -> null
                else -> dao.conversation(id) ?: dao.latest()
            }
            select(active?.id)
            state.value = active?.let { conversation -> dao.messages(conversation.id).map(::model) }.orEmpty()
            // Holds the running answer, if any; only Ask sets it.
            var job: Job? = null
            for (command in commands) {
                // Renaming, or deleting another conversation, leaves a running answer alone.
                if (command is Command.Rename) {
                    dao.rename(command.id, command.title)
                    continue
                }
                // Deleting the active conversation falls through, so its answer is stopped first
                // and the view is cleared.
                if (command is Command.Delete && command.id != active?.id) {
                    dao.delete(command.id)
                    continue
                }
                // Every remaining command, Stop included, cancels the running answer and waits for
                // it. Its finally block has therefore saved the partial exchange before the list
                // is replaced.
                job?.cancelAndJoin()
                job = null
                when (command) {
                    is Command.Rename -> Unit
                    Command.Stop -> Unit
                    Command.New -> {
                        active = null
                        select(null)
                        state.value = emptyList()
                    }
                    is Command.Delete -> {
                        dao.delete(command.id)
                        active = null
                        select(null)
                        state.value = emptyList()
                    }
                    is Command.Open -> dao.conversation(command.id)?.let {
                        active = it
                        state.value = dao.messages(it.id).map(::model)
                        select(it.id)
                    }
                    is Command.Resolve -> {
                        // After the change is resolved, when changes is set, the active
                        // conversation's messages are reloaded from storage.
                        changes?.resolve(command.id, command.confirm)
                        state.value = active?.let { conversation -> dao.messages(conversation.id).map(::model) }.orEmpty()
                    }
                    is Command.Ask -> {
                        // Asking about a source always starts a fresh conversation.
                        if (command.source != null) {
                            active = null
                            select(null)
                            state.value = emptyList()
                        }
                        val question = command.question
                        var owner = active
                        // A conversation row is created only for the first question, and its title
                        // is the first 40 characters of that question. For example, a
                        // 100-character question gives a 40-character title.
                        if (owner == null) {
                            val seed = AskConversationEntity(createdAt = now(), title = question.take(40))
                            owner = seed.copy(id = dao.insertConversation(seed))
                            active = owner
                        }
                        select(owner.id)
                        dao.nameConversation(owner.id, question.take(40))
                        // Captured before the placeholders are added, so answer can rebuild the
                        // list as this history plus the saved pair.
                        val history = state.value
                        val user = AskMessage(
                            id = -1,
                            role = AskRole.User,
                            text = question,
                            sources = listOfNotNull(command.source?.copy(quote = "")),
                            at = now(),
                            streaming = false,
                        )
                        val loading = AskMessage(
                            id = -2,
                            role = AskRole.Assistant,
                            text = "",
                            sources = emptyList(),
                            at = now(),
                            streaming = true,
                            progress = "正在查找相关记录…",
                        )
                        state.value = history + user + loading
                        // UNDISPATCHED makes answer start on the current thread and run until its
                        // first suspension before the loop takes the next command.
                        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            answer(owner.id, history, user, loading, command.source)
                        }
                        // Suggestions are refreshed after each question, as well as once at
                        // startup.
                        scope.launch { recommended.refresh() }
                    }
                }
            }
        }
        scope.launch { recommended.refresh() }
    }

    // The query is trimmed, and a limit of 0 or less becomes 1.
    override fun history(query: String, limit: Int): Flow<List<AskConversation>> =
        dao.history(query.trim(), limit.coerceAtLeast(1))

    override fun openConversation(id: Long) {
        commands.trySend(Command.Open(id))
    }

    override fun renameConversation(id: Long, title: String) {
        // Blank titles are ignored; other titles are trimmed and cut to 80 characters.
        if (title.isBlank()) return
        commands.trySend(Command.Rename(id, title.trim().take(80)))
    }

    override fun deleteConversation(id: Long) {
        commands.trySend(Command.Delete(id))
    }

    private fun select(id: Long?) {
        selected.value = id
        // null is persisted as 0, which startup reads back as no selection.
        saveSelected(id ?: 0L)
    }

    override fun ask(question: String) {
        val clean = question.trim()
        // A question that is empty after trimming is ignored; longer questions are cut to 4,000
        // characters.
        if (clean.isEmpty()) return
        commands.trySend(Command.Ask(clean.take(4_000)))
    }

    override fun confirmAction(messageId: Long) {
        commands.trySend(Command.Resolve(messageId, true))
    }

    override fun cancelAction(messageId: Long) {
        commands.trySend(Command.Resolve(messageId, false))
    }

    override fun askAbout(source: AskSource, question: String) {
        if (question.isBlank()) return
        commands.trySend(Command.Ask(question.trim().take(4_000), source))
    }

    override fun stop() {
        commands.trySend(Command.Stop)
    }

    override fun newConversation() {
        commands.trySend(Command.New)
    }

    // Streams one answer into state and always finishes by saving the question and answer
    // together, whether the answer completed, failed, timed out or was cancelled. lock guards
    // current and accepting, the same Ref objects handed to answerStreaming.
    internal suspend fun answer(
        conversationId: Long,
        history: List<AskMessage>,
        user: AskMessage,
        initial: AskMessage,
        source: AskSource?,
    ) {
        val lock = Any()
        val current = Ref.ObjectRef<AskMessage>().apply { element = initial }
        val proposal = Ref.ObjectRef<ProposedChange?>()
        val accepting = Ref.BooleanRef().apply { element = true }
        // These delegates read and write the Ref contents, so this method sees whatever
        // answerStreaming stored in the shared objects.
        var finished by current::element
        val planned by proposal::element
        var running by accepting::element
        try {
            // Without a key, no request is made, and the error is saved with the exchange like any
            // other.
            if (!hasKey()) {
                finished = finished.copy(error = "还没填写大模型密钥。请到设置 → 整理模型填写后再问")
            } else {
                withTimeout(timeoutMs) {
                    answerStreaming(source, history, user, lock, accepting, proposal, current)
                }
            }
        } catch (_: TimeoutCancellationException) {
            synchronized(lock) {
                finished = finished.copy(error = "查询超时，请重试")
            }
        } catch (_: CancellationException) {
            synchronized(lock) {
                // A stop keeps whatever text already arrived; only an empty answer gets the
                // stopped text.
                if (finished.text.isEmpty()) finished = finished.copy(text = "已停止")
            }
        } catch (error: LlmException) {
            synchronized(lock) {
                finished = finished.copy(
                    error = when (error.type) {
                        LlmError.Auth -> "大模型密钥无效或没开通，请到设置 → 整理模型检查"
                        LlmError.Network -> "${error.detail}。请检查网络后重试"
                        LlmError.RateLimit -> "请求太频繁，请稍后重试"
                        else -> error.detail
                    },
                )
            }
        } catch (_: Exception) {
            synchronized(lock) {
                finished = finished.copy(error = "查询失败，请检查网络后重试")
            }
        } finally {
            // The snapshot is taken under the lock, after accepting is cleared, with streaming and
            // progress reset. The saved row and the shown message therefore match.
            val done = synchronized(lock) {
                running = false
                finished.copy(streaming = false, progress = null)
            }
            // Saving must finish even when the answer was cancelled.
            withContext(NonCancellable) {
                try {
                    // The question and answer are saved in one call. The returned pair's first and
                    // second values are the new ids of the user and assistant messages, replacing
                    // -1 and -2. Any proposed change is stored as actionJson on the answer.
                    val saved = dao.saveExchange(
                        entity(user, conversationId),
                        entity(done, conversationId).copy(actionJson = planned?.encode()),
                    )
                    // The loop joins this job before switching conversations, so this write lands
                    // before the loop replaces the list.
                    state.value = history + user.copy(id = saved.first) + done.copy(id = saved.second)
                } catch (_: Exception) {
                    // If saving fails, the placeholders keep their negative ids and the answer
                    // shows a save error.
                    state.value = history + user + done.copy(error = "问答保存失败，请重试")
                }
            }
        }
    }

    // Maps a message to a row. The id and action are not copied; the action is added separately as
    // actionJson in answer.
    private fun entity(message: AskMessage, conversationId: Long) =
        AskMessageEntity(
            conversationId = conversationId,
            role = message.role.name,
            text = message.text,
            sourcesJson = AskCitations.encode(message.sources),
            at = message.at,
            error = message.error,
        )

    // The reverse mapping. AskRole.valueOf throws if the stored role is not an AskRole name, and
    // the action is rebuilt from actionJson.
    private fun model(entity: AskMessageEntity) =
        AskMessage(
            id = entity.id,
            role = AskRole.valueOf(entity.role),
            text = entity.text,
            sources = AskCitations.decode(entity.sourcesJson),
            at = entity.at,
            streaming = false,
            error = entity.error,
            action = ProposedChange.decode(entity.actionJson)?.action,
        )
}
