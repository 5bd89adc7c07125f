package app.garvimex.ask

import app.garvimex.data.AskConversationEntity

/** Answer the user's turn in [row], using the source of the ask command. */
private suspend fun RoomAskRepository.answerRow(
    row: AskConversationEntity,
    history: List<AskMessage>,
    user: AskMessage,
    assistant: AskMessage,
    command: RoomAskRepository.Command,
) {
    // Throws ClassCastException unless command is Command.Ask, so callers must pass only Ask
    // commands.
    this@answerRow.answer(row.id, history, user, assistant, (command as RoomAskRepository.Command.Ask).source)
}
