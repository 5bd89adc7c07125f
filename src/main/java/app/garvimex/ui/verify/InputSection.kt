/*
 * Renders the recording-input card from three state flows of InputDevices: the chosen source, the
 * known devices and the live status. Taps on source rows go through pick. When a Bluetooth source
 * needs the connect permission, pick parks the choice in pending and launches the request, and the
 * launcher callback later applies it. In every other case pick calls devices.choose at once. Below
 * the rows, a status block shows the source actually in use, plus notes picked by its kind.
 * ChoiceRow, Divider and the InputKind glyph and tint helpers supply the row visuals.
 */
package app.garvimex.ui.verify

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.garvimex.audio.InputChoice
import app.garvimex.audio.InputDevice
import app.garvimex.audio.InputDevices
import app.garvimex.audio.InputKind
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/**
 * "录音输入" card.
 *
 * Sources are listed as radio rows (phone / auto-external / each known
 * external device). The status line below states what is *actually
 * recording right now*, which can differ from the choice.
 *
 * Choosing a Bluetooth source on API 31+ asks for BLUETOOTH_CONNECT first
 * when it is not yet granted.
 */
@Composable
fun InputSection(devices: InputDevices) {
    val c = Rs.colors
    val choice by devices.choice.collectAsState()
    val connected by devices.devices.collectAsState()
    val status by devices.status.collectAsState()
    // Every non-phone device, connected or not, lands here. This one list drives the per-device
    // rows, the Bluetooth check for AutoExternal, and the empty-list hint.
    val externals = connected.filter { it.kind != InputKind.Phone }

    val ctx = LocalContext.current
    // BLUETOOTH_CONNECT is a runtime permission only on API 31+.
    val pending = remember { mutableStateOf<InputChoice?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Choose regardless of the result, so the selection is never a
        // silent no-op; the status line shows what is actually recording.
        pending.value?.let { devices.choose(it) }
        // Cleared after use so that a later permission result cannot re-apply an old choice.
        pending.value = null
    }

    // Defined inside the composable, so each recomposition rebuilds it over the current connected
    // and externals lists.
    fun pick(ch: InputChoice) {
        if (Build.VERSION.SDK_INT >= 31) {
            // For a Device choice, the key is looked up in connected, and an unknown key counts as
            // no Bluetooth. AutoExternal asks whenever any external is Bluetooth, even if a USB
            // mic is also present and might be used instead.
            val needsBt = when (ch) {
                is InputChoice.Device -> connected.find { it.key == ch.key }
                    ?.kind?.let { isBluetooth(it) } ?: false
                InputChoice.AutoExternal -> externals.any { isBluetooth(it.kind) }
                InputChoice.Phone -> false
            }
            // The request is only made when the permission is missing; if it is already granted,
            // control falls through to choose.
            if (needsBt && ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                pending.value = ch
                launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                // Returning here leaves the choose call to the launcher callback, so the choice is
                // applied only once.
                return
            }
        }
        // Reached below API 31, for non-Bluetooth choices, or when the permission is already held.
        devices.choose(ch)
    }

    Section("录音输入") {
        RsCard(padding = PaddingValues(vertical = 4.dp)) {
            ChoiceRow(
                title = "手机麦克风", sub = "默认", glyph = "手",
                glyphTint = c.textSecondary,
                selected = choice == InputChoice.Phone,
                onClick = { pick(InputChoice.Phone) },
            )
            Divider()
            ChoiceRow(
                title = "自动",
                sub = "接上外接麦克风就用它，拔掉换回手机",
                glyph = "自", glyphTint = c.accent,
                selected = choice == InputChoice.AutoExternal,
                onClick = { pick(InputChoice.AutoExternal) },
            )
            // Each external row is preceded by a divider, so dividers sit only between rows and
            // never after the last one.
            for (d in externals) {
                Divider()
                ChoiceRow(
                    title = d.name,
                    sub = if (d.connected) d.kind.title
                    else "${d.kind.title} · 没接着",
                    glyph = d.kind.glyph(), glyphTint = d.kind.tint(),
                    selected = (choice as? InputChoice.Device)?.key == d.key,
                    dim = !d.connected,
                    onClick = {
                        pick(InputChoice.Device(d.key, d.name))
                    },
                )
            }
        }
        Column(
            Modifier.padding(start = 4.dp, end = 4.dp, top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(7.dp).clip(CircleShape).background(c.good)
                )
                Text(
                    "  正在用：${status.using.name}",
                    style = RsType.subhead, color = c.text,
                )
            }
            // Shown only when the status carries a note, in the warning color.
            status.note?.let {
                Text(it, style = RsType.caption, color = c.warning)
            }
            // These hints are not exclusive: a Bluetooth call source shows both the call-channel
            // note and the non-phone note below it.
            if (externals.isEmpty()) {
                Text(
                    "插上 Type-C 麦克风或领夹麦接收器、连上蓝牙耳机后，" +
                        "会出现在这里。",
                    style = RsType.caption, color = c.textTertiary,
                )
            }
            if (status.using.kind == InputKind.BluetoothCall) {
                Text(
                    "蓝牙耳机走的是通话通道：音质一般，开着时听歌也会" +
                        "变成通话音质。",
                    style = RsType.caption, color = c.textTertiary,
                )
            }
            if (status.using.kind != InputKind.Phone) {
                Text(
                    "换了麦克风，头几天“认出我”可能不准，" +
                        "在原话里多标几句“这是我”就好。",
                    style = RsType.caption, color = c.textTertiary,
                )
            }
        }
    }
}

/**
 * Both Bluetooth kinds count here; pick uses this to decide whether BLUETOOTH_CONNECT is needed.
 */
private fun isBluetooth(kind: InputKind): Boolean =
    kind == InputKind.BluetoothCall || kind == InputKind.BluetoothLe

@Composable
private fun ChoiceRow(
    title: String,
    sub: String,
    glyph: String,
    glyphTint: Color,
    selected: Boolean,
    dim: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Rs.colors
    // The outer ring fades between accent and separator when selection changes, while the inner
    // dot appears or vanishes at once.
    val ring by animateColorAsState(
        if (selected) c.accent else c.separator, label = "ring"
    )
    // springClick is applied to the full-width row before padding, so it covers the padded area
    // too.
    Row(
        Modifier
            .fillMaxWidth()
            .springClick(onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Badge background is the tint at 14% alpha, with the glyph drawn in the full tint.
        Box(
            Modifier.size(36.dp).clip(CircleShape)
                .background(glyphTint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                glyph, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                color = glyphTint,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes the leftover width, which pushes the radio dot to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                title, style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                color = if (dim) c.textTertiary else c.text,
            )
            Text(sub, style = RsType.caption, color = c.textTertiary)
        }
        // Radio dot
        Box(
            Modifier
                .size(22.dp).clip(CircleShape)
                .border(2.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(c.accent))
            }
        }
    }
}

@Composable
private fun Divider() {
    val c = Rs.colors
    // The 64dp start inset is the row's 16dp padding plus the 36dp badge plus the 12dp spacer, so
    // the line starts under the title column.
    Box(
        Modifier.padding(start = 64.dp).fillMaxWidth()
            .height(0.5.dp).background(c.separator)
    )
}

/**
 * Both Bluetooth kinds share one glyph; the when is exhaustive over the shown InputKind cases.
 */
private fun InputKind.glyph(): String = when (this) {
    InputKind.Usb -> "麦"
    InputKind.Wired -> "线"
    InputKind.BluetoothLe, InputKind.BluetoothCall -> "耳"
    InputKind.Phone -> "手"
    InputKind.Other -> "其"
}

/**
 * Each kind maps to a fixed color, and Phone and Other share the same one.
 */
private fun InputKind.tint(): Color = when (this) {
    InputKind.Usb -> Color(0xFF3F8F6F)
    InputKind.Wired -> Color(0xFF6E5FA6)
    InputKind.BluetoothLe, InputKind.BluetoothCall -> Color(0xFF4F86C6)
    InputKind.Phone -> Color(0xFFB0A89E)
    InputKind.Other -> Color(0xFFB0A89E)
}
