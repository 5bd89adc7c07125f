package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.LlmReply
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate

/** Adds one digest reply's token usage to today's totals. */
class AddDigestUsage(private val db: CaptureDatabase, private val reply: LlmReply) {
    /**
     * Totals are keyed by the ISO local date, so usage lands on the device's current day.
     */
    suspend fun addUsage() = db.memory().addUsage(LocalDate.now().toString(), reply.promptTokens, reply.completionTokens, UsagePurpose.Digest)
}
