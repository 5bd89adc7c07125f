/*
 * On send, the stored reply's id is handed to the store's dispatch.
 */
package app.garvimex.yuban

/**
 * send() 中 reply 入库后的派发。
 */
internal suspend fun YuBanChatStore.sendDispatch(conversationId: String, clean: String, reply: YubanMessageEntity) {
    dispatch(conversationId, clean, reply.id)
}
