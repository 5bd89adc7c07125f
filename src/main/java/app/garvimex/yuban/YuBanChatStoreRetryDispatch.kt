/*
 * On retry, the same reply id goes back through the store's dispatch.
 */
package app.garvimex.yuban

// 重试时重新派发指定的回复。

internal suspend fun YuBanChatStore.retryDispatch(conversationId: String, text: String, replyId: String) {
    dispatch(conversationId, text, replyId)
}
