package app.garvimex.digest

/** 大模型分类错误；可带上本次调用的用量 */
class LlmException(
    val type: LlmError,
    val status: Int = 0,
    val detail: String = type.human,
    val usage: LlmReply? = null,
) : Exception(detail)
