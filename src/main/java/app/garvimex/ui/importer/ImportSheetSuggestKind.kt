/*
 * Fills in an import kind that is still unset, using per-file suggestions. It prefers call-folder
 * or dual-channel reasons and stores the chosen reason next to the kind.
 */
package app.garvimex.ui.importer

import androidx.compose.runtime.MutableState
import app.garvimex.importer.ImportKind
import app.garvimex.importer.ImportKinds
import app.garvimex.importer.KindReason
import app.garvimex.importer.KindSuggestion
import app.garvimex.importer.PendingImport

/**
 * 还没选类型时，为待导入的文件取一个建议类型。
 *
 * 优先采用由通话文件夹或双声道判出的建议，否则取第一条建议；
 * 单个文件判别失败按无建议处理，全都没有时默认为会议。
 */
internal suspend fun suggestKind(
    kinds: ImportKinds?,
    pending: List<PendingImport>,
    kindState: MutableState<ImportKind?>,
    reasonState: MutableState<KindReason?>,
) {
    // A kind that is already chosen is never overwritten.
    if (kinds == null || kindState.value != null || pending.isEmpty()) return
    val suggestions = pending.map { pi ->
        runCatching { kinds.suggest(pi.id) }.getOrNull()
    }
    // For example, [null, another reason, DualChannel] picks DualChannel, and [null, another
    // reason] picks the other reason. When every entry is null, the kind becomes Meeting and the
    // reason null.
    val decisive = suggestions.firstOrNull {
        it?.reason == KindReason.CallFolder || it?.reason == KindReason.DualChannel
    } ?: suggestions.firstOrNull { it != null }
    kindState.value = decisive?.kind ?: ImportKind.Meeting
    reasonState.value = decisive?.reason
}
