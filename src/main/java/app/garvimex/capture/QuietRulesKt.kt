/*
 * Pauses until the later of manualUntil and the quiet window's end, naming the rule only if its
 * window ends later.
 */
@file:JvmName("QuietRulesKt")

package app.garvimex.capture

fun capturePausePlan(now: Long, manualUntil: Long, quiet: QuietWindow?): CapturePausePlan? {
    val endsAt = quiet?.endsAt ?: 0L
    val until = maxOf(manualUntil, endsAt)
    if (until <= now) return null
    val ruleName = quiet?.rule?.name?.takeIf { endsAt > manualUntil }
    return CapturePausePlan(until, ruleName)
}
