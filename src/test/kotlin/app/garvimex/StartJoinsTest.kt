package app.garvimex

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garvimex.skills.SkillCardRow
import app.garvimex.ui.ShellNav
import app.garvimex.ui.settings.SettingsPage
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

private fun ComposeTestRule.waitFor(text: String) =
    waitUntil(20_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Ends the app's background work and its tab request, so neither meets a later test in this JVM. */
private fun endStart() {
    ApplicationProvider.getApplicationContext<GarvimexApp>().scope.cancel()
    ShellNav.request.value = null
}

/** A tab picked in the tab bar (an earlier start may have left the shell on another tab). */
private fun SemanticsNodeInteractionsProvider.tab(label: String) =
    onNode(hasText(label) and hasAnyAncestor(hasTestTag("yuban-tab-bar"))).performClick()

/** The parts of the shell that the app's own start reaches: sections, add actions, settings links, the version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class StartJoinsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun end() = endStart()

    @Test fun theYuBanSectionBarAndTheAddButtonOpenWhatTheyName() {
        compose.tab("煜办")
        compose.onNodeWithText("智能体").performClick()
        compose.onNodeWithText("Agent 名单 · 每个 Agent 只看自己的任务").assertExists()
        compose.tab("事项")
        compose.onNodeWithContentDescription("记一条待办").performClick()
        compose.onNodeWithText("扫描图片").performClick()
        compose.onNodeWithText("拍纸、白板、截图或收据，交给当前选中的大模型整理成记忆和待办。").assertExists()
    }

    @Test fun theAboutPageShowsTheVersionAndTheCoreSkillsOpenTheirPages() {
        ShellNav.openSettings(SettingsPage.About)
        val version = compose.onNodeWithText("版本 1.0")
        repeat(7) { version.performClick() }
        compose.onNodeWithText("接收预览版").assertExists()
        ShellNav.openSettings(SettingsPage.Skills)
        compose.onNodeWithText("每日回顾").performClick()
        compose.onNodeWithText("每天几点生成").assertExists()
        ShellNav.openSettings(SettingsPage.Skills)
        compose.onNodeWithText("时间线整理").performClick()
        compose.onNodeWithText("大模型整理、回顾、问问时用的指令", substring = true).assertExists()
    }

    /**
     * 导入录音 hands the picked file to the importer; once started, the import stays in the banner (here it ends in an error).
     * The screen is tall, so the banner below the start checklist is composed.
     */
    @Test @Config(qualifiers = "h1600dp")
    fun aPickedRecordingIsImportedAndTheBannerStaysOnceStarted() {
        val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
        val uri = Uri.parse("content://files/周会.m4a")
        // Robolectric decodes no audio: when the importer has copied the file, its copy gets a 90 s track
        // with no sample rate, so the import itself stops with an error.
        shadowOf(app.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(ByteArray(512)) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { n ->
                if (n < 0) File(app.cacheDir, "import").listFiles()!!.forEach {
                    val format = MediaFormat().apply {
                        setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
                        setLong(MediaFormat.KEY_DURATION, 90_000_000)
                        setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
                    }
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.path), format, ByteArray(512))
                }
            }
        })
        compose.tab("今天")
        compose.onNodeWithText("导入录音").performClick()
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitFor("收到一段录音")
        compose.waitFor("开始导入")
        compose.onNodeWithText("开始导入").performClick()
        // Waiting, running or failed, the import stays in the banner.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("收到一段录音")).fetchSemanticsNodes().isEmpty() &&
                listOf("等待导入", "正在导入", "导入失败，请重新分享录音").any { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

/** What other apps and notifications hand to MainActivity: a shared text, a card link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class StartHandoversTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GarvimexApp>()
    @After fun end() = endStart()

    private fun launch(extras: Intent.() -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).apply(extras))

    @Test fun aSharedTextWaitsInTheIdeaInputAndACardLinkOpensThatCard() {
        val offered = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("text/plain"), 0)
        assertTrue(offered.any { it.activityInfo.name == MainActivity::class.java.name })
        launch { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "周五前把报价发给老王") }.use {
            compose.onNodeWithText("周五前把报价发给老王").assertExists()
        }

        fun card(skill: String, title: String) = runBlocking {
            app.database.skills().save(
                SkillCardRow(
                    skillId = skill, skillVersion = 1, skillName = skill, icon = skill, date = LocalDate.now().toEpochDay(),
                    entity = title, at = System.currentTimeMillis(), endAt = null, title = title, summary = "",
                    fieldsJson = "[]", valuesJson = "{}", evidenceJson = "[]", generatedAt = 0, manual = false,
                ),
            )
        }
        card("meeting", "周会")
        val id = card("review", "读完第三章")
        launch { data = Uri.parse("garvimex://card?open=card&id=$id") }.use {
            compose.waitFor("删除这张卡")
            compose.onNodeWithText("周会").assertDoesNotExist()
        }
    }
}

/** A crash in the last run is told at the top of 今天 when the app starts again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartAfterCrashTest {
    // The crash record CrashRecords left in the last run, written before the app is made into the folder Robolectric
    // then gives it as its data folder (<package>-dataDir in its temp directory).
    @get:Rule(order = 0) val crashed = object : ExternalResource() {
        override fun before() {
            val dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("app.garvimex-dataDir").resolve("files/crash").toFile()
            check(dir.mkdirs())
            File(dir, "%019d-%s.txt".format(System.currentTimeMillis() - 60_000, UUID.randomUUID()))
                .writeText("exception=java.lang.IllegalStateException\n")
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @After fun end() = endStart()

    @Test fun theCrashNoticeShowsOnToday() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tab("今天")
            compose.onNodeWithText("龘办上次意外退出了").assertExists()
        }
    }
}
