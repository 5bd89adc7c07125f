/*
 * Builds the settings page as one composable whose fields live in local Compose state, seeded once
 * from store.secure, OpenCodeProxySettings and the calendar prefs. Edits stay local until a button
 * writes them back. The service card tests and saves through settingsTestConnection. The proxy
 * card writes every proxy field on save and, in Auto mode, also starts a speed measurement. The
 * calendar card asks for permission, lists writable calendars once access is granted, and turns
 * the sync on or off or runs it now. SettingField supplies the single-line input used by every
 * text row.
 */
package app.garvimex.yuban

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.yuban.calendar.PrefsCalendarSelectionStore
import app.garvimex.yuban.calendar.PrefsCalendarSyncState
import app.garvimex.yuban.calendar.SystemCalendarInfo
import app.garvimex.yuban.calendar.YuBanCalendarPermissions
import app.garvimex.yuban.calendar.YuBanCalendarScheduler
import app.garvimex.yuban.calendar.YuBanCalendarSync
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** 煜办设置：服务地址与令牌（可测连接），以及和系统日历的双向同步。 */
@Composable
fun YuBanSettingsScreen(store: YuBanStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegate because it is handed to
    // settingsTestConnection together with testing and testResult. That call therefore gets the
    // state holders themselves and not their current values.
    val baseUrl = remember { mutableStateOf(store.secure.baseUrl()) }
    var token by remember { mutableStateOf(store.secure.token().orEmpty()) }
    val testing = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the typed token; a non-null value blocks the
    // connection test.
    val tokenError = YuBanToken.error(token)

    val syncState = remember { PrefsCalendarSyncState(context) }
    val selection = remember { PrefsCalendarSelectionStore(context) }
    // These remembers read their stores only on first composition, so changes made elsewhere are
    // not picked up while this screen stays composed.
    var syncEnabled by remember { mutableStateOf(syncState.enabled) }
    var calendars by remember { mutableStateOf<List<SystemCalendarInfo>>(emptyList()) }
    var calendarId by remember { mutableStateOf(selection.calendarId) }
    var calendarError by remember { mutableStateOf<String?>(null) }
    var syncResult by remember { mutableStateOf(syncState.lastResult) }
    var granted by remember { mutableStateOf(YuBanCalendarPermissions.granted(context)) }
    val proxy = remember { OpenCodeProxySettings(context) }
    var proxyMode by remember { mutableStateOf(proxy.mode) }
    // Both proxy addresses are edited as one two-element list: index 0 is saved as koreaUrl and
    // index 1 as shanghaiUrl.
    var proxyUrls by remember { mutableStateOf(listOf(proxy.koreaUrl, proxy.shanghaiUrl)) }
    var proxyUser by remember { mutableStateOf(proxy.username) }
    var proxyPassword by remember { mutableStateOf(proxy.password.orEmpty()) }
    var measuring by remember { mutableStateOf(false) }
    // The callback ignores the result map and re-reads the permissions, so granted follows what
    // the system now reports.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = YuBanCalendarPermissions.granted(context)
    }
    // Runs on first composition and again whenever granted changes; while granted is false nothing
    // is loaded.
    LaunchedEffect(granted) {
        if (granted) {
            // The Ref works as an out parameter for loadWritableCalendars. Because it starts out
            // null, a load that sets no error also clears any earlier message.
            val error = Ref.ObjectRef<String?>()
            calendars = loadWritableCalendars(context, selection, error)
            calendarError = error.element
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("‹ 返回", color = c.accent, style = RsType.subhead, modifier = Modifier.ybPressable(onBack).padding(vertical = 8.dp))
        Text("煜办服务", color = c.text, style = RsType.largeTitle)
        RsCard(padding = PaddingValues(16.dp)) {
            SettingField("服务地址", baseUrl.value, "https://…") { baseUrl.value = it }
            SettingField("令牌", token, "Bearer 令牌", secret = true) { token = it }
            // The message is hidden while the field is empty, but the test button checks
            // tokenError whether or not the message is shown.
            if (token.isNotEmpty() && tokenError != null) {
                Text(tokenError, color = c.critical, style = RsType.caption, modifier = Modifier.padding(top = 4.dp))
            }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(if (testing.value) "测试中…" else "保存并测试", filled = true) {
                    // Taps are ignored while a test is running or while the token has an error.
                    // The token is normalized before it is tested.
                    if (!testing.value && tokenError == null) {
                        scope.launch { settingsTestConnection(store, YuBanToken.normalize(token), testing, testResult, baseUrl) }
                    }
                }
                // Clearing hands store.configure the address exactly as it is currently typed,
                // saved or not, together with a null token.
                Pill("清除令牌", filled = false) { token = ""; store.configure(baseUrl.value, null) }
            }
            testResult.value?.let { Text(it, color = c.textSecondary, style = RsType.subhead, modifier = Modifier.padding(top = 10.dp)) }
        }

        Text("OpenCode 代理", color = c.text, style = RsType.title)
        RsCard(padding = PaddingValues(16.dp)) {
            // The tab index is the position in OpenCodeMode.entries, so both the labels and the
            // mapping back to a mode follow that order.
            Segments(OpenCodeMode.entries.map { it.label }, OpenCodeMode.entries.indexOf(proxyMode)) { proxyMode = OpenCodeMode.entries[it] }
            proxyUrls.forEachIndexed { i, url ->
                SettingField("代理地址 ${i + 1}", url, "https://…") { value -> proxyUrls = proxyUrls.toMutableList().also { it[i] = value } }
            }
            SettingField("代理用户", proxyUser, "用户名") { proxyUser = it }
            SettingField("代理密码", proxyPassword, "密码", secret = true) { proxyPassword = it }
            Pill(if (measuring) "测速中…" else "保存代理", filled = true, modifier = Modifier.padding(top = 12.dp)) {
                if (!measuring) {
                    // All five proxy fields are written on every save; only Auto mode does
                    // anything beyond writing them.
                    proxy.mode = proxyMode
                    proxy.koreaUrl = proxyUrls[0]
                    proxy.shanghaiUrl = proxyUrls[1]
                    proxy.username = proxyUser
                    proxy.password = proxyPassword
                    // New addresses make the last pick stale: Auto measures them now.
                    if (proxyMode == OpenCodeMode.Auto) {
                        measuring = true
                        scope.launch { OpenCodeProxy.refreshBest(proxy); measuring = false }
                    }
                }
            }
        }

        Text("日历同步", color = c.text, style = RsType.title)
        RsCard(padding = PaddingValues(16.dp)) {
            Text("把煜办的日程和手机日历互相同步，每 30 分钟一次。", color = c.textSecondary, style = RsType.subhead)
            if (!granted) {
                Pill("允许读写日历", filled = true, modifier = Modifier.padding(top = 10.dp)) {
                    permission.launch(YuBanCalendarPermissions.requested())
                }
            } else {
                calendarError?.let { Text(it, color = c.critical, style = RsType.caption) }
                // Each writable calendar is a radio-style row. A tap writes the choice to the
                // selection store at once and updates calendarId so the marker moves.
                calendars.forEach { cal ->
                    Text(
                        (if (cal.id == calendarId) "● " else "○ ") + cal.label,
                        color = c.text,
                        style = RsType.body,
                        modifier = Modifier.fillMaxWidth().ybPressable({ selection.calendarId = cal.id; calendarId = cal.id }).padding(vertical = 8.dp),
                    )
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Pill(if (syncEnabled) "关闭同步" else "开启同步", filled = !syncEnabled) {
                        // The flag is stored before YuBanCalendarScheduler.ensure is called, so
                        // anything ensure reads from the sync state already sees the new value.
                        syncEnabled = !syncEnabled
                        syncState.enabled = syncEnabled
                        YuBanCalendarScheduler.ensure(context)
                    }
                    Pill("立即同步", filled = false) {
                        // The latest sync message replaces the one read from syncState when the
                        // screen opened.
                        scope.launch { syncResult = YuBanCalendarSync.android(context).syncNow().message }
                    }
                }
            }
            // Shown outside the permission branch, so a stored result stays visible even before
            // access is granted.
            syncResult?.let { Text(it, color = c.textSecondary, style = RsType.caption, modifier = Modifier.padding(top = 8.dp)) }
        }
    }
}

/**
 * Draws a label over a single-line BasicTextField. secret masks the text. The hint is drawn in the
 * decoration box only while the value is empty, and it sits underneath the field itself.
 */
@Composable
private fun SettingField(label: String, value: String, hint: String, secret: Boolean = false, onChange: (String) -> Unit) {
    val c = Rs.colors
    Text(label, color = c.textSecondary, style = RsType.caption, modifier = Modifier.padding(top = 8.dp))
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = RsType.body.copy(color = c.text),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(12.dp)).background(c.background).padding(12.dp),
        decorationBox = { field ->
            if (value.isEmpty()) Text(hint, color = c.textTertiary, style = RsType.body)
            field()
        },
    )
}
