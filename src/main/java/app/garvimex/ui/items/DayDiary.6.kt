package app.garvimex.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.skills.SkillCard
import app.garvimex.ui.skills.SkillCardRow
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick

// Lists a day's skill cards under a count header, with an optional action to make one
// and a hint when there are none.
@Composable
private fun DayCards(list: List<SkillCard>, onOpen: (SkillCard) -> Unit, onMake: (() -> Unit)?) = Column {
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("卡片", style = RsType.headline, color = Rs.colors.text)
        // The weighted caption takes the spare width even when it is empty, so the make action
        // always stays at the row's right edge. An empty list shows no count.
        Text(if (list.isEmpty()) "" else "  ${list.size} 张", style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.weight(1f))
        // A null onMake hides the action entirely.
        if (onMake != null) Text(
            "＋ 生成", style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = Rs.colors.accent,
            modifier = Modifier
                .springClick(onClick = onMake).clip(CircleShape)
                .background(Rs.colors.accentSoft).padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
    // An empty list shows the hint text instead of an empty card.
    if (list.isEmpty()) {
        Text(
            "会议、收工打卡这些技能卡会出现在这里，也可以点“＋ 生成”手动给这天做一张。",
            style = RsType.caption, color = Rs.colors.textTertiary, modifier = Modifier.padding(horizontal = 4.dp),
        )
    } else {
        RsCard(contentPadding = PaddingValues(vertical = 2.dp)) {
            list.forEachIndexed { i, card ->
                SkillCardRow(card, modifier = Modifier.springClick { onOpen(card) })
                // Separators go only between rows, so a single card gets none. The 64dp start
                // inset leaves them starting past the row's leading area instead of running edge
                // to edge.
                if (i != list.lastIndex) {
                    Box(
                        Modifier
                            .padding(start = 64.dp)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Rs.colors.separator),
                    )
                }
            }
        }
    }
}
