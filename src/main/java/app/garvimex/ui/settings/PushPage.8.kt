package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushSubscription
import app.garvimex.push.PushTopic
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resets the sheet when the user picks a kind. Existing channels keep their subscription; only new
 * ones get a default based on the kind.
 */
private fun channelSheetApplyDefaults(
    channel: PushChannel?,
    kind: PushKind,
    draft: SnapshotStateMap<String, String>,
    channels: PushChannels,
    name: MutableState<String>,
    selectedKind: MutableState<PushKind>,
    result: MutableState<Result<String>?>,
    topics: MutableState<Set<PushTopic>>,
    subscription: MutableState<PushSubscription>,
) {
    // A new channel's name follows the kind unless the user typed one of their own.
    if (channel == null && (name.value.isBlank() || name.value == shortName(selectedKind.value))) {
        name.value = shortName(kind)
    }
    selectedKind.value = kind
    // Fields from the previous kind never carry over. Clearing comes before the folder defaults
    // below so those are not wiped.
    draft.clear()
    result.value = null
    // Keeps only the topics the new kind offers, so switching kinds never saves a topic the kind
    // does not list.
    topics.value = topics.value.intersect(channels.topics(kind))
    if (channel == null) {
        subscription.value =
            if (channels.capabilities(kind).records) PushSubscription.forAgents else PushSubscription.phoneNotice
    }
    // A new Markdown-folder channel starts with a folder and server address filled in; values
    // already present are kept.
    if (channel == null && kind == PushKind.MarkdownFolder) {
        if (draft["folder"].isNullOrBlank()) draft["folder"] = "Garvimex-Memory"
        if (draft["url"].isNullOrBlank()) draft["url"] = "https://dav.jianguoyun.com/dav/"
    }
}

private fun channelSheetOnMode(
    draft: SnapshotStateMap<String, String>,
    backupMode: MutableState<Boolean>,
    index: Int,
) {
    // Index 0 is backup mode. Any other index needs a server address, so the default is filled in
    // only when the field is blank.
    backupMode.value = index == 0
    if (!backupMode.value && draft["url"].isNullOrBlank()) {
        draft["url"] = "https://dav.jianguoyun.com/dav/"
    }
}

private fun channelSheetPickFormat(
    format: PushFormat,
    pickedFormat: MutableState<PushFormat>,
) {
    pickedFormat.value = format
}

private fun channelSheetSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel?,
    draft: SnapshotStateMap<String, String>,
    onDone: () -> Unit,
    name: MutableState<String>,
    topics: MutableState<Set<PushTopic>>,
    subscription: MutableState<PushSubscription>,
    pickedFormat: MutableState<PushFormat>,
    selectedKind: MutableState<PushKind>,
) {
    busy.value = true
    result.value = null
    // busy is cleared after either outcome, so a failed save does not leave the sheet locked.
    scope.launch {
        runCatching {
            val items = draft.toMap()
            if (channel == null) {
                channels.create(
                    kind = selectedKind.value,
                    name = name.value.trim(),
                    topics = topics.value,
                    subscription = subscription.value,
                    format = pickedFormat.value,
                    draft = items,
                )
                "Created"
            } else {
                channels.update(channel.id) {
                    // A blank name keeps the stored one rather than saving an empty name.
                    copy(
                        name = name.value.trim().ifBlank { this.name },
                        topics = topics.value,
                        subscription = subscription.value,
                        format = pickedFormat.value,
                    )
                }
                // Config values are applied after the settings update, inside the same
                // runCatching, so a failure in either step ends up in result.
                channels.configure(channel.id, items)
                "Saved"
            }
        }.onSuccess {
            result.value = Result.success(it)
            // The sheet closes only on success; on failure it stays open with the error in result.
            onDone()
        }.onFailure {
            result.value = Result.failure(it)
        }
        busy.value = false
    }
}

private fun channelSheetTest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            channels.testChannel(channel.id)
            "Test sent"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

private fun channelSheetConfirmDelete(
    scope: CoroutineScope,
    deleteArmed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    // The first tap only arms the confirmation.
    if (!deleteArmed.value) {
        deleteArmed.value = true
        return
    }
    // Disarming before deleting means a later delete must be confirmed again.
    deleteArmed.value = false
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            channels.delete(channel.id)
            "Deleted"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

private fun channelSheetSync(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            channels.sync(channel.id)
            "Synced"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

private fun channelSheetDelete(
    channels: PushChannels,
    channel: PushChannel,
    onDone: () -> Unit,
    deleteArmed: MutableState<Boolean>,
) {
    // The first tap only arms the confirmation.
    if (!deleteArmed.value) {
        deleteArmed.value = true
        return
    }

    // This path sets neither busy nor result and closes right after the call; an exception from
    // delete is not caught here.
    channels.delete(channel.id)
    onDone()
}

@Composable
private fun Label(label: String) {
    Text(
        label,
        style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        color = Rs.colors.textTertiary,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun Field(
    value: String,
    placeholder: String,
    secret: Boolean,
    onChange: (String) -> Unit,
) {
    val c = Rs.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.background)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = RsType.body.copy(color = c.text),
        singleLine = true,
        visualTransformation =
            if (secret) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the field's text and is shown only while the value is
                // empty.
                if (value.isEmpty()) Text(placeholder, style = RsType.body, color = c.textTertiary)
                inner()
            }
        },
    )
}
