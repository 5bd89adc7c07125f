package app.garvimex.envsound

/** 按天汇总 */
data class EnvStats(
    val days: Int,
    val marked: Int,
    val restored: Int,
    val reportedWrong: Int,
    val savedMinutes: Int,
)
