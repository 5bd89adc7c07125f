/*
 * Draws one idea as a card in a lazy list, picked by index from items, showing its text, an
 * optional image, its creation day, a delete action and a sync area. The card holds no state of
 * its own. It reads and writes the two MutableState holders passed in, and the code that builds it
 * holds those same holders.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

internal class IdeasItemContent(
    private val items: List<IdeaEntry>,
    private val colors: RsColors,
    private val deletingIdea: MutableState<IdeaEntry?>,
    private val store: YuBanStore,
    private val context: Context,
    private val scope: CoroutineScope,
    private val ideas: YuBanIdeaStore,
    private val syncingId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie inside items, or the lookup throws;
        // itemScope is not read.
        val e = items[index]
        val syncedTitle = e.syncedTaskTitle
        RsCard(padding = PaddingValues(16.dp)) {
            // Blank text, including text of only spaces, draws no text line at all, so no empty
            // line is drawn.
            if (e.text.isNotBlank()) {
                Text(e.text, color = colors.text, style = RsType.body)
            }
            // The image, with an 8 dp gap above it and a fixed 150 dp height, appears only when
            // imagePath is non-null.
            e.imagePath?.let { path ->
                Spacer(Modifier.height(8.dp))
                LocalImage(
                    path,
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // createdAt is read as epoch milliseconds and formatted in the device's default
                // zone, so the shown day can change with the device's zone setting.
                val time = Instant.ofEpochMilli(e.createdAt)
                    .atZone(ZoneId.systemDefault())
                    .format(dayFormat)
                Text(
                    time,
                    modifier = Modifier.weight(1f),
                    color = colors.textTertiary,
                    style = RsType.caption,
                )
                Text(
                    "删除",
                    modifier = Modifier
                        .springClick { deletingIdea.value = e }
                        .padding(6.dp),
                    color = colors.critical,
                    style = RsType.caption,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Once an entry has a synced task title, that title on one ellipsized line
                // replaces the sync pill, so no sync action is offered for it.
                if (syncedTitle != null) {
                    Text(
                        "已交给煜办：$syncedTitle",
                        modifier = Modifier.weight(1f),
                        color = colors.good,
                        style = RsType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // The spacer takes the free width so the pill sits at the right end.
                    Spacer(Modifier.weight(1f))
                    Pill(
                        if (syncingId.value == e.id) "同步中…" else "交给煜办",
                        false,
                        onClick = { store.syncIdeaToBan(context, scope, e, ideas, syncingId) },
                    )
                }
            }
        }
    }

}
