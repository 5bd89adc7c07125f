package app.garvimex.usage

/**
 * What an LLM call was made for. Usage rows are stored under [name]; [title] is the label the
 * usage card shows.
 */
enum class UsagePurpose(val title: String) {
    Digest("整理"),
    Ask("问答"),
    Review("回顾"),
    Skill("技能"),
    Draft("技能生成"),
    Things("寻物"),
    Other("其他");

    companion object {
        /** Reads a stored name back; a name this version doesn't know counts as [Other]. */
        fun of(name: String): UsagePurpose = entries.firstOrNull { it.name == name } ?: Other
    }
}
