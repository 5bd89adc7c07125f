/*
 * Logs a digest reply's prompt and completion token counts against today's local date under the
 * Digest purpose.
 */
package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.LlmReply
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate

internal suspend fun recordDigestUsage(db: CaptureDatabase, reply: LlmReply) {
    db.memory().addUsage(
        LocalDate.now().toString(), reply.promptTokens, reply.completionTokens, UsagePurpose.Digest
    )
}
