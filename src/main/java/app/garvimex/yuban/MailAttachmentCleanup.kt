/*
 * Suspending scope extension that hands dir to YuBanAttachments.cleanup unchanged.
 */
package app.garvimex.yuban

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.mailAttachmentCleanup(dir: File) {
    YuBanAttachments.cleanup(dir)
}
