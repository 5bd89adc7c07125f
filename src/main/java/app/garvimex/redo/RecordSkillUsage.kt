/*
 * Passes the reply's token counts and today's date, as an ISO yyyy-MM-dd string in the device's
 * time zone, to addUsage.
 */
package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.LlmReply
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate

/** skill 調用的 token 用量，記在 UsagePurpose.Skill 名下。 */
internal suspend fun recordSkillUsage(db: CaptureDatabase, reply: LlmReply) {
    db.memory().addUsage(
        LocalDate.now().toString(), reply.promptTokens, reply.completionTokens, UsagePurpose.Skill
    )
}
