package app.garvimex.digest

/** 一次模型切换记录：时间、功能、原模型、实际模型与原因。 */
data class LlmSwitch(val at: Long, val feature: String,
                     val originalModel: String, val actualModel: String, val reason: String)
