package app.garvimex.digest

import org.json.JSONArray
import org.json.JSONObject

/**
 * 大模型服务与模型的可用性检测。
 *
 * 只背五个能力：连接与密钥 / 流式回答 / 按格式输出 / 调用工具 / 标注出处。
 * 前面的不过，后面不测——一律报"未检测"而不是误报"不支持"。
 */
class ModelCheck(
    private val json: suspend (system: String, user: String) -> LlmReply,
    private val stream: suspend (msgs: JSONArray, tools: JSONArray) -> LlmStreamReply,
) {
    /**
     * Runs the five checks in order, and every return path yields exactly five items. A failure
     * appends its item and marks each later capability as skipped (ok = null), so a later
     * capability is never reported as unsupported only because an earlier step failed.
     */
    suspend fun run(): List<ModelCheckItem> {
        val items = ArrayList<ModelCheckItem>()

        // 1 连接与密钥 + 2 流式回答：同一次调用
        try {
            // The reply is discarded; only whether this streaming call throws matters. The JSON
            // check is placed between the two results so the item order stays CONNECT, JSON,
            // STREAM in both branches.
            stream(JSONArray().put(message("user", "只回复一个字：好")), JSONArray())
            items += ModelCheckItem(CONNECT, true, "可用")
            items += checkJson()
            items += ModelCheckItem(STREAM, true, "正常")
        } catch (e: LlmException) {
            // Auth, network, 404, 429 and 5xx errors stop the run here, because the later checks
            // would only repeat the same error.
            val fatal = fatal(e)
            if (fatal != null) {
                items += ModelCheckItem(CONNECT, false, fatal)
                return items + skip(JSON, STREAM, TOOLS, CITE)
            }
            // 流式不通：再走一次非流式的按格式输出检测，据此判断连接本身是否可用
            val j = checkJson()
            if (j.ok != true && e.status in REJECTED) {
                items += ModelCheckItem(CONNECT, false, "服务拒绝了请求，请检查模型名和服务地址")
                return items + skip(JSON, STREAM, TOOLS, CITE)
            }
            items += ModelCheckItem(CONNECT, true, "可用")
            items += j
            items += ModelCheckItem(STREAM, false, "模型不支持流式输出，问问没法用")
            // 流式是工具调用与标注出处的硬前置——不通就不往下
            return items + skip(TOOLS, CITE)
        }

        // item 4 调用工具：坏了就停在这里
        val tools = JSONArray().put(TOOL)
        // The system prompt makes calling search_notes mandatory, so an answer given without that
        // call counts as no tool support.
        val messages = JSONArray()
            .put(message("system", SYSTEM))
            .put(message("user", "我们约定的暗号是什么？"))
        val first = try {
            stream(messages, tools)
        } catch (e: LlmException) {
            // 这里被服务拒绝直接落成工具项的结论，
            // 不能当成"能力未知"一笔带过
            val why = when {
                // A rejection status takes precedence over a Format error, and fatal() is
                // consulted last. So a 400 here becomes the tool verdict rather than a generic
                // error.
                e.status in REJECTED -> "模型不支持工具调用"
                e.type == LlmError.Format -> "模型调用工具时返回的格式不对"
                else -> fatal(e) ?: e.type.human
            }
            return items + ModelCheckItem(TOOLS, false, why) + skip(CITE)
        }
        // Only a call with exactly TOOL_NAME counts; calls to any other name are treated as no
        // call.
        val call = first.calls.firstOrNull { it.name == TOOL_NAME }
        if (call == null) {
            items += ModelCheckItem(TOOLS, false, "模型不支持工具调用：没有去查记录就作答，问问会提示缺少出处")
            return items + skip(CITE)
        }
        items += ModelCheckItem(TOOLS, true, "正常")

        // item 5 标注出处
        messages.put(first.message())
            .put(JSONObject()
                .put("role", "tool").put("tool_call_id", call.id)
                .put("content", JSONObject().put("results", JSONArray()
                    .put(JSONObject().put("ref", 1).put("time", "2026-10-28 09:00").put("text", "我们的暗号是蓝鲸"))
                ).toString()))
        try {
            val answer = stream(messages, tools)
            items += when {
                "[^1]" in answer.content -> ModelCheckItem(CITE, true, "正常")
                answer.calls.isNotEmpty() -> ModelCheckItem(CITE, false, "模型查完记录后还在反复查，不给回答")
                answer.content.isBlank() -> ModelCheckItem(CITE, false, "模型查完记录后没有给出回答")
                else -> ModelCheckItem(CITE, false, "模型不会按要求标注出处，问问会提示缺少出处")
            }
        } catch (e: LlmException) {
            items += ModelCheckItem(CITE, false, fatal(e) ?: e.type.human)
        }
        return items
    }

    /** 返回的内容随便；要求它能按格式回答。 */
    private suspend fun checkJson(): ModelCheckItem = try {
        val reply = json("只输出 JSON。", "输出 {\"ok\":true,\"reply\":\"用一句不超过十个字的中文打个招呼\"}")
        // Only whether the content parses as a JSON object is tested; the fields inside are never
        // checked.
        if (runCatching { JSONObject(reply.content) }.isSuccess) {
            ModelCheckItem(JSON, true, "能按格式回答")
        } else {
            ModelCheckItem(JSON, false, "模型没按格式回答，整理、回顾、技能会失败")
        }
    } catch (e: LlmException) {
        // Same precedence as in the tool check: rejection status first, then Format, then fatal().
        val why = when {
            e.status in REJECTED -> "模型不支持按格式输出（JSON），整理、回顾、技能会失败"
            e.type == LlmError.Format -> "模型没按格式回答，整理、回顾、技能会失败"
            else -> fatal(e) ?: e.type.human
        }
        ModelCheckItem(JSON, false, why)
    }

    /** 不是能力问题、逐项出结论徒增噪音的错误：认证、网络、地址、额度、服务端。 */
    private fun fatal(e: LlmException): String? = when {
        e.type == LlmError.Auth -> if (e.detail != e.type.human) e.detail else "密钥无效或没开通"
        e.type == LlmError.Network -> e.detail
        e.status == 404 -> "找不到这个模型或服务地址，请检查"
        e.status == 429 -> "请求太频繁或额度已用完"
        e.status >= 500 -> "大模型服务暂时不可用，请稍后再检测"
        else -> null
    }

    /**
     * A null ok means "not checked", which is kept distinct from false.
     */
    private fun skip(vararg names: String): List<ModelCheckItem> =
        names.map { ModelCheckItem(it, null, "前一项没通过，未检测") }

    private fun message(role: String, content: String) =
        JSONObject().put("role", role).put("content", content)

    companion object {
        const val CONNECT = "连接与密钥"
        const val STREAM = "问问 · 流式回答"
        const val JSON = "整理、回顾、技能、添加待办"
        const val TOOLS = "问问 · 工具调用"
        const val CITE = "问问 · 标注出处"

        /** 400/405/415/422 视为服务拒绝了请求。 */
        private val REJECTED = setOf(400, 405, 415, 422)

        private const val TOOL_NAME = "search_notes"

        // The literal [^1] asked for here is exactly what the citation check searches for,
        // matching ref 1 in the tool result.
        private const val SYSTEM =
            "你是记录查询助手。回答前必须先调用 search_notes 查记录。" +
                "每个事实结论后必须紧跟工具返回的 ref 对应的 [^n]，如 [^1]。直接给简洁的简体中文答案。"

        // The schema requires a keywords string array, but the arguments the model sends are never
        // read; only the call's name and id are used.
        private val TOOL = JSONObject()
            .put("type", "function")
            .put("function", JSONObject()
                .put("name", TOOL_NAME)
                .put("description", "查用户的记录")
                .put("parameters", JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject()
                        .put("keywords", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))))
                    .put("required", JSONArray().put("keywords"))))
    }
}
