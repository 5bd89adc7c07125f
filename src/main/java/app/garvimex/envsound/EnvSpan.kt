package app.garvimex.envsound

/** 一段连续的环境声 */
data class EnvSpan(val tag: EnvTag, val from: Int, val to: Int, val ms: Long)
