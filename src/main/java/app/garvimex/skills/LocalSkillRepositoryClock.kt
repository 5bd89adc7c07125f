/*
 * Supplies the current wall-clock time in epoch milliseconds as a function.
 */
package app.garvimex.skills

internal object LocalSkillRepositoryClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
