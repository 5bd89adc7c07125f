/*
 * Shows a tappable row with a label and the currently selected local speech-recognition language,
 * which opens a dropdown listing every LocalAsrLanguage value, with an explanatory caption
 * underneath. Only whether the menu is open is kept here; the chosen language is passed in, and
 * picks are reported through onSelect, so the caller must pass the new value back for the title
 * and checkmark to change.
 */
package app.garvimex.ui.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.transcribe.local.LocalAsrLanguage
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

@Composable
fun LocalLanguageChoice(
    selected: LocalAsrLanguage,
    onSelect: (LocalAsrLanguage) -> Unit,
) {
    // Remembered per composition, so the menu starts closed whenever this composable first
    // appears.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Wrapping the row and the menu in one Box anchors the DropdownMenu to the row's position.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .springClick(onClick = { expanded = true })
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "主要识别语言",
                    color = Rs.colors.text,
                    style = RsType.body,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${selected.title} ▾",
                    color = Rs.colors.accent,
                    style = RsType.subhead,
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Lists the enum constants in declaration order, so adding a constant adds a menu
                // item.
                LocalAsrLanguage.entries.forEach { lang ->
                    DropdownMenuItem(
                        text = { Text(lang.title) },
                        onClick = {
                            onSelect(lang)
                            expanded = false
                        },
                        trailingIcon = { if (lang == selected) Text("✓") },
                    )
                }
            }
        }
        // Kept outside the Box so the caption sits below the row and is not part of the menu's
        // anchor.
        Text(
            "带口音的普通话可选中文，减少误判成其他语言；经常切换语言可选自动识别。仅影响后续本地转写或手动重转。",
            color = Rs.colors.textSecondary,
            style = RsType.caption,
        )
    }
}
