/*
 * Pairs a conversation id with its ordered list of chat messages.
 */
package app.garvimex.yuban

data class RemoteConversation(val id: String, val messages: List<RemoteChatMessage>)
