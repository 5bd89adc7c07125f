package app.garvimex.ask

import kotlin.jvm.internal.Ref

/** Stream one answer for [source]'s resolved context, folding every update
 *  into the in-progress reply, guarded by [lock] and only while [accepting]. */
internal suspend fun RoomAskRepository.answerStreaming(
    source: AskSource?,
    history: List<AskMessage>,
    user: AskMessage,
    lock: Any,
    accepting: Ref.BooleanRef,
    proposalRef: Ref.ObjectRef<ProposedChange?>,
    currentRef: Ref.ObjectRef<AskMessage>,
) {
    // With a source, read its own context; otherwise derive follow-up context from history. Both
    // are null without a contextReader.
    val context = when {
        source != null -> contextReader?.read(source)
        else -> contextReader?.followUp(history)
    }
    engine().answer(
        system(),
        history,
        user.text,
        context,
    ) { update ->
        synchronized(lock) {
            // Updates are dropped once the reply is no longer accepted.
            if (accepting.element) {
                // Keep the last non-null proposal so a later update without one doesn't clear the
                // offered action.
                proposalRef.element = update.proposal ?: proposalRef.element
                currentRef.element = currentRef.element.copy(
                    text = update.text,
                    sources = update.sources,
                    progress = update.progress,
                    error = update.error,
                    action = proposalRef.element?.action,
                )
                // Rebuilt from history each time, so the reply appears once and replaces the
                // earlier partial copy.
                state.value = history + user + currentRef.element
            }
        }
    }
}
