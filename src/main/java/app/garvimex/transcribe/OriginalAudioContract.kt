package app.garvimex.transcribe

/** 原声默认保留天数。 */
const val DEFAULT_RETENTION_DAYS = 3

/** 可选的保留天数。 */
val RETENTION_DAY_OPTIONS = listOf(1, 3, 7, 30)

/** 保留天数的允许范围。 */
val RETENTION_DAY_RANGE = 1..365
