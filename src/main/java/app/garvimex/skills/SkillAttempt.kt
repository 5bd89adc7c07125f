package app.garvimex.skills

/**
 * 一次运行的结果，附带这次是否可以重试。
 *
 * @param retryable 是否可以重试，默认 false。与 [result] 分开给出。
 */
data class SkillAttempt(val result: SkillRunResult, val retryable: Boolean = false)
