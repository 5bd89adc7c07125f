/*
 * Stores each reply's token counts through MemoryDao, keyed by today's date and a fixed purpose.
 */
package app.garvimex.digest

import app.garvimex.data.MemoryDao
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate

internal class MemoryUsageRecorder(
    private val dao: MemoryDao,
    private val purpose: UsagePurpose,
) : suspend (LlmReply) -> Unit {
    override suspend fun invoke(reply: LlmReply) {
        // The day uses the system default time zone, in ISO form.
        val day = LocalDate.now().toString()
        dao.addUsage(
            day,
            reply.promptTokens,
            reply.completionTokens,
            purpose,
        )
    }
}
