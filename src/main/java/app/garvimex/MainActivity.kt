/*
 * Hosts the app's six-tab Compose shell and turns incoming intents into Compose state that the
 * tabs read. onCreate builds the YuBan stores once and calls handle on the launching intent before
 * setContent, so that intent's state is in place at the first composition. Each later intent
 * arrives through onNewIntent and goes through the same handle. handle only sets the
 * activity-level fields (items view, card, YuBan section, shared idea, notification id) and
 * switches tabs through ShellNav.go. ItemsScreens and YuBanWorkspace then read those fields. The
 * tab indices passed to ShellNav.go follow the order of the shell's list.
 */
package app.garvimex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.importer.receiveSharedAudio
import app.garvimex.ui.AppShell
import app.garvimex.ui.ShellNav
import app.garvimex.ui.shellBottomPadding
import app.garvimex.ui.ask.AskScreen
import app.garvimex.ui.items.ItemsScreens
import app.garvimex.ui.envsound.EnvSoundPage
import app.garvimex.ui.redo.RedoUi
import app.garvimex.ui.settings.AboutPage
import app.garvimex.ui.settings.BackupPage
import app.garvimex.ui.settings.ModelPage
import app.garvimex.ui.settings.PromptsPage
import app.garvimex.ui.settings.PushPage
import app.garvimex.ui.settings.ReviewPage
import app.garvimex.ui.settings.UpdatePage
import app.garvimex.ui.settings.SettingsPage
import app.garvimex.ui.settings.SettingsScreen
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.SkillsPage
import app.garvimex.ui.theme.GarvimexTheme
import app.garvimex.ui.theme.ThemeMode
import app.garvimex.ui.today.TodayScreen
import app.garvimex.ui.transcript.ExportUi
import app.garvimex.ui.transcript.HotwordCard
import app.garvimex.ui.transcript.TranscriptScreen
import app.garvimex.ui.verify.VerifyScreen
import app.garvimex.ui.voiceprint.LocalVoiceprint
import app.garvimex.ui.voiceprint.VoiceprintCard
import app.garvimex.yuban.AgentDetailScreen
import app.garvimex.yuban.AgentRosterScreen
import app.garvimex.yuban.AgentRosterState
import app.garvimex.yuban.LocalYuBanWeb
import app.garvimex.yuban.OpenCodeProxySettings
import app.garvimex.yuban.RealYuBanAgentsApi
import app.garvimex.yuban.SharedIdeaPayload
import app.garvimex.yuban.TaskDetailSheet
import app.garvimex.yuban.WorkspaceState
import app.garvimex.yuban.YuBanAgentStore
import app.garvimex.yuban.YuBanChatScreen
import app.garvimex.yuban.YuBanChatStore
import app.garvimex.yuban.YuBanIdeaStore
import app.garvimex.yuban.YuBanIdeasScreen
import app.garvimex.yuban.YuBanMailScreen
import app.garvimex.yuban.YuBanMessagesScreen
import app.garvimex.yuban.YuBanRemindersScreen
import app.garvimex.yuban.YuBanSettingsScreen
import app.garvimex.yuban.YuBanStore
import app.garvimex.yuban.YuBanTodoScreen
import app.garvimex.yuban.YuBanWebHost
import app.garvimex.yuban.rememberYuBanWebState
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The launcher activity: hosts the app's Compose shell and opens the pages that notifications ask for. */
class MainActivity : ComponentActivity() {
    /**
     * An index into YUBAN_SECTIONS. It lives on the activity rather than in remember so handle can
     * change the section before the workspace is composed; being Compose state, a change
     * recomposes the workspace.
     */
    private var yubanSection by mutableIntStateOf(0)
    /**
     * The items view to open and its optional date, passed to ItemsScreens; handle sets it only
     * for the five item keys it recognises.
     */
    private var itemsOpen by mutableStateOf<Pair<String, LocalDate?>?>(null)
    /**
     * A card id from the data URI's "id" query parameter; null when the parameter is absent or is
     * not a valid Long.
     */
    private var cardOpen by mutableStateOf<Long?>(null)
    /**
     * The text or image from a share or NEW_IDEA intent, handed to the 灵感 section.
     */
    private var sharedIdea by mutableStateOf<SharedIdeaPayload?>(null)
    /**
     * The id of a tapped notification; the LaunchedEffect in YuBanWorkspace consumes it and sets
     * it back to null.
     */
    private var noticeOpen by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The "ui" preferences hold only the saved theme mode here.
        val prefs = getSharedPreferences("ui", MODE_PRIVATE)
        val store = YuBanStore(this)
        // A chat that changes the workspace triggers store.refresh, so the other sections see the
        // change.
        val chat = YuBanChatStore(this, store.api, onWorkspaceChanged = { store.refresh() })
        val agents = YuBanAgentStore(this, RealYuBanAgentsApi(store.api, store.secure))
        val ideas = YuBanIdeaStore(this)
        val proxy = OpenCodeProxySettings(this)
        // versionName can be null, which is why SettingsPageContent takes a String?.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        // Runs before setContent, so state taken from the launching intent is already set when the
        // shell first composes.
        handle(intent)
        setContent {
            var mode by remember {
                // A missing or unknown stored name falls back to ThemeMode.System.
                mutableStateOf(ThemeMode.entries.firstOrNull { it.name == prefs.getString("themeMode", null) } ?: ThemeMode.System)
            }
            // Provided to the tree through LocalYuBanWeb and also passed to YuBanWebHost after the
            // shell.
            val web = rememberYuBanWebState(proxy)
            GarvimexTheme(mode) {
                CompositionLocalProvider(
                    LocalVoiceprint provides (if (AppGraph.isVoiceprintReady) AppGraph.voiceprint else null),
                    LocalYuBanWeb provides web,
                ) {
                    // The list order fixes the tab indices that handle uses: 1 is 事项 and 5 is 煜办.
                    // The 问问 tab stays empty until AppGraph.isAskReady is true.
                    AppShell(
                        listOf(
                            "今天" to @Composable { TodayScreen(shellBottomPadding) },
                            "事项" to @Composable { ItemsScreens(shellBottomPadding, itemsOpen, cardOpen) },
                            "原话" to @Composable { TranscriptScreen(shellBottomPadding) },
                            "问问" to @Composable { if (AppGraph.isAskReady) AskScreen(AppGraph.ask, shellBottomPadding) },
                            "设置" to @Composable {
                                // A theme change updates the remembered mode and writes it to
                                // prefs with apply. Sub-pages are drawn by SettingsPageContent
                                // together with the app version.
                                SettingsScreen(
                                    AppGraph.capture, AppGraph.transcribeSettings, AppGraph.digestSettings, mode,
                                    onThemeMode = { mode = it; prefs.edit().putString("themeMode", it.name).apply() },
                                    bottomPadding = shellBottomPadding,
                                ) { page, pad -> SettingsPageContent(page, pad, version) }
                            },
                            "煜办" to @Composable { YuBanWorkspace(store, chat, agents, ideas) },
                        ),
                    )
                    YuBanWebHost(web)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent.
        setIntent(intent)
        handle(intent)
    }

    /** Shared audio goes to the importer; notification extras open their tab, page or sheet. */
    private fun handle(intent: Intent) {
        // Every intent is offered to the importer in a coroutine tied to the activity lifecycle,
        // so the extras below are handled without waiting for it.
        lifecycleScope.launch { receiveSharedAudio(intent) }
        intent.getStringExtra("app.garvimex.exportJob")?.let { ExportUi.openJob = it }
        intent.getStringExtra("app.garvimex.redoJob")?.let { RedoUi.openJob = it }
        intent.getStringExtra("notificationId")?.let { noticeOpen = it }
        if (intent.getBooleanExtra("app.garvimex.open_update", false)) ShellNav.openSettings(SettingsPage.Update)
        // && binds tighter than ||, so this matches NEW_IDEA, or a SEND whose type is set and does
        // not start with "audio/". A SEND with no type gives null == false, which is false, so it
        // is not treated as an idea.
        if (intent.action == "app.garvimex.NEW_IDEA" || intent.action == Intent.ACTION_SEND && intent.type?.startsWith("audio/") == false) {
            // focus is true only for NEW_IDEA; a plain share opens without it.
            sharedIdea = SharedIdeaPayload(
                text = intent.getStringExtra(Intent.EXTRA_TEXT),
                imageUri = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)?.toString(),
                focus = intent.action == "app.garvimex.NEW_IDEA",
            )
            // Resolves to index 4 in YUBAN_SECTIONS.
            yubanSection = YUBAN_SECTIONS.indexOf("灵感")
            ShellNav.go(5)
        }
        // The extra wins over the data URI's query parameter.
        val open = intent.getStringExtra("open") ?: intent.data?.getQueryParameter("open")
        // A null or unrecognised value changes nothing.
        when (open) {
            "todos", "review", "day", "card", "things" -> {
                // A date given in the wrong format makes LocalDate.parse throw; a missing date
                // pairs the view with null.
                itemsOpen = open to (intent.getStringExtra("date") ?: intent.data?.getQueryParameter("date"))?.let(LocalDate::parse)
                // Overwritten on every item open, so a card from an earlier intent does not stay
                // open when this one has no id.
                cardOpen = intent.data?.getQueryParameter("id")?.toLongOrNull()
                ShellNav.go(1)
            }
            "messages" -> { yubanSection = YUBAN_SECTIONS.indexOf("消息"); ShellNav.go(5) }
            "reminders" -> { yubanSection = YUBAN_SECTIONS.indexOf("提醒"); ShellNav.go(5) }
        }
    }

    /** The YuBan server features, one section at a time, with the connection settings above them. */
    @Composable
    private fun YuBanWorkspace(store: YuBanStore, chat: YuBanChatStore, agents: YuBanAgentStore, ideas: YuBanIdeaStore) {
        // Screen-local state: the settings flag, the open agent, the task shown in the sheet, and
        // an approval to locate in the roster.
        var settings by remember { mutableStateOf(false) }
        var agent by remember { mutableStateOf<String?>(null) }
        var task by remember { mutableStateOf<String?>(null) }
        var approval by remember { mutableStateOf<String?>(null) }
        val onSettings = { settings = true }
        val scope = rememberCoroutineScope()
        // A message's approval, task or agent, found through routeFor once the roster is loaded; what is gone is told on 消息.
        val route = { approvalId: String?, taskId: String?, agentId: String? ->
            scope.launch {
                // Loads the roster first when it is not Ready, so routeFor can resolve against it.
                if (agents.roster !is AgentRosterState.Ready) agents.refreshNow()
                val to = agents.routeFor(approvalId, taskId, agentId)
                // The checks run in order: a missing target becomes a notice, then approval, then
                // task, then agent.
                when {
                    to.missingReason != null -> store.notice = to.missingReason
                    // Switches to 智能体 (index 6), where the roster screen receives the id as
                    // openApprovalId.
                    to.isApproval -> { approval = to.approvalId; yubanSection = YUBAN_SECTIONS.indexOf("智能体") }
                    to.taskId != null -> task = to.taskId
                    to.agentId != null -> agent = to.agentId
                }
            }
        }
        // Each listed message's links are kept, so its system notice still finds them once the list has moved on.
        LaunchedEffect(store.state) { (store.state as? WorkspaceState.Ready)?.data?.notifications?.forEach(agents::rememberNotificationLink) }
        // Keyed on noticeOpen, so it reruns each time a notification id arrives and returns at
        // once while the id is null.
        LaunchedEffect(noticeOpen) {
            // The id is cleared before routing, so the same notification is not routed twice. A
            // notification with no stored link stops here.
            val link = agents.notificationLink(noticeOpen ?: return@LaunchedEffect).also { noticeOpen = null } ?: return@LaunchedEffect
            route(link.approvalId, link.taskId, link.agentId)
        }
        // The settings screen replaces the whole workspace until it calls back.
        if (settings) return YuBanSettingsScreen(store) { settings = false }
        // An open agent's detail also replaces everything below it, including the task sheet.
        agent?.let { id -> return AgentDetailScreen(agents, id, onBack = { agent = null }, onOpenTask = { task = it.id }) }
        Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(bottom = shellBottomPadding)) {
            // Segments shares out its width by weight and the scroll gives it none, so the box takes the width its labels need.
            Box(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp).width(IntrinsicSize.Max)) {
                Segments(YUBAN_SECTIONS, yubanSection) { yubanSection = it }
            }
            // The else branch covers 智能体, the only label not listed.
            when (YUBAN_SECTIONS[yubanSection]) {
                "待办" -> YuBanTodoScreen(store, onSettings)
                "消息" -> YuBanMessagesScreen(store, { route(it.approvalId, it.taskId, it.agentId) }, onSettings)
                "邮件" -> YuBanMailScreen(store, onSettings)
                "对话" -> YuBanChatScreen(chat, store)
                "灵感" -> YuBanIdeasScreen(store, ideas, onSettings, sharedIdea)
                "提醒" -> YuBanRemindersScreen(store, if (AppGraph.isRecurrenceReady) AppGraph.recurrence else null, onSettings)
                else -> {
                    // Keyed on agents, so the roster refreshes each time this section enters
                    // composition.
                    LaunchedEffect(agents) { agents.refresh() }
                    AgentRosterScreen(
                        agents, onSettings, onOpenAgent = { agent = it }, onOpenTask = { task = it.id },
                        openApprovalId = approval, onApprovalLocated = { approval = null },
                    )
                }
            }
        }
        // Drawn after the column and cleared when dismissed.
        task?.let { id -> TaskDetailSheet(store, id, focus = false) { task = null } }
    }

    private companion object {
        /**
         * The order is part of the contract: yubanSection and the indexOf calls above rely on
         * these positions.
         */
        val YUBAN_SECTIONS = listOf("待办", "消息", "邮件", "对话", "灵感", "提醒", "智能体")
    }
}

/** The settings sub-page that SettingsScreen opens. */
@Composable
private fun SettingsPageContent(page: SettingsPage, pad: Dp, version: String?) {
    // Every SettingsPage value has a branch. Voiceprint and Hotwords take no padding.
    when (page) {
        SettingsPage.Skills -> SkillsPage(AppGraph.skills, pad)
        SettingsPage.Capture -> VerifyScreen(pad)
        SettingsPage.Transcript -> TranscriptScreen(pad)
        // Casts without a check, so any other DigestSettings implementation would throw
        // ClassCastException here.
        SettingsPage.Model -> ModelPage(AppGraph.digestSettings as AndroidDigestSettings, pad)
        SettingsPage.Voiceprint -> VoiceprintCard(AppGraph.voiceprint)
        SettingsPage.Review -> ReviewPage(AppGraph.review, pad)
        SettingsPage.Push -> PushPage(AppGraph.push, pad)
        SettingsPage.Prompts -> PromptsPage(AppGraph.prompts, pad)
        SettingsPage.Hotwords -> HotwordCard(AppGraph.hotwords)
        SettingsPage.EnvSound -> EnvSoundPage(AppGraph.envSound, pad)
        SettingsPage.Backup -> BackupPage(AppGraph.backup, pad)
        SettingsPage.Update -> UpdatePage(AppGraph.updater, pad)
        SettingsPage.About -> AboutPage(version, pad)
    }
}
