package app.garvimex.ask

import app.garvimex.digest.LlmStreamReply
import org.json.JSONArray

// 流式提问调用，抽成接口便于替换实现。
interface AskStream {
    // 流式调用：文本增量经 onText 回调，用量经 onUsage 回调。
    suspend fun call(
        messages: JSONArray,
        tools: JSONArray,
        onText: (String) -> Unit,
        onUsage: (input: Long, output: Long) -> Unit,
    ): LlmStreamReply
}
