/*
 * Defines the ask feature's operations: observable messages, suggestions and current conversation
 * id, asking and stopping, and managing conversation history.
 */
package app.garvimex.ask

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface AskRepository {
    val messages: Flow<List<AskMessage>>
    val suggestions: StateFlow<List<String>>
    val currentConversation: StateFlow<Long?>
    fun ask(question: String)
    fun stop()
    /**
     * The default starts a new conversation, then asks.
     */
    fun askAbout(source: AskSource, question: String) {
        newConversation()
        ask(question)
    }

    fun newConversation()
    fun history(query: String, limit: Int): Flow<List<AskConversation>>
    fun openConversation(id: Long)
    fun deleteConversation(id: Long)
    fun renameConversation(id: Long, title: String)
    /**
     * The defaults do nothing.
     */
    fun confirmAction(messageId: Long) {}
    fun cancelAction(messageId: Long) {}
}
