/*
 * Checks PushPage's add-channel flow for the webhook kind over an in-memory PushChannels object.
 * The object answers every call with success, and only saveWithSubscription records its arguments,
 * in saved. webhookForm sets the content, chooses 自定义接口 and fills the first two fields. Each test
 * then presses 保存并测试 and waits for the save, because that save is a suspend call. The second test
 * shows that a value typed in two parts keeps its inner space.
 */
package app.garvimex.ui.settings

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import app.garvimex.push.PushCapabilities
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannelStatus
import app.garvimex.push.PushChannels
import app.garvimex.push.PushFields
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushLog
import app.garvimex.push.PushSubscription
import app.garvimex.push.PushTopic
import app.garvimex.ui.composeHost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding a webhook channel on the push page hands the kind, name, address and subscription to the store. */
@RunWith(RobolectricTestRunner::class)
class PushPageTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Each entry holds one saveWithSubscription call's arguments in this order: id, kind, name,
     * values, subscription, format. The final Boolean is not recorded.
     */
    private val saved = mutableListOf<List<Any?>>()
    private val store = object : PushChannels {
        // Starts with no channels, so the page opens with an empty list.
        override val channels = MutableStateFlow(emptyList<PushChannel>())
        override val linkedNutstoreAccount = flowOf<String?>(null)
        // Every PushFormat is offered, so the form has no format restriction.
        override fun capabilities(kind: PushKind) = PushCapabilities(true, true, false, PushFormat.entries.toSet())
        override fun topics(kind: PushKind) = emptySet<PushTopic>()
        // The real PushFields definitions are used, so the webhook form shows the same fields and
        // value keys as in the app.
        override fun fields(kind: PushKind) = PushFields.fields(kind)
        // Answers success without recording anything, so the tests only see saves made through
        // saveWithSubscription.
        override suspend fun save(id: Long?, kind: PushKind, name: String, values: Map<String, String>, topics: Set<PushTopic>, format: PushFormat, memoryWithLines: Boolean) = Result.success(1L)
        override suspend fun saveWithSubscription(id: Long?, kind: PushKind, name: String, values: Map<String, String>, subscription: PushSubscription, format: PushFormat, useLinkedNutstore: Boolean): Result<Long> {
            saved += listOf(id, kind, name, values, subscription, format)
            return Result.success(1L)
        }
        override fun delete(id: Long) {}
        override fun setEnabled(id: Long, enabled: Boolean) {}
        override suspend fun test(id: Long) = Result.success("1")
        override suspend fun rebuild(id: Long) = Result.success("")
        override suspend fun pushNow(id: Long) = Result.success("")
        override fun status(id: Long) = emptyFlow<PushChannelStatus>()
        override fun logs(limit: Int) = flowOf(emptyList<PushLog>())
    }

    /** 添加通道 → 自定义接口 with its name and address typed; returns the form's fields. */
    private fun webhookForm(): SemanticsNodeInteractionCollection {
        // Each test calls this helper exactly once, because setContent may only be called once per
        // test.
        compose.setContent { PushPage(store, 0.dp) }
        compose.onNodeWithText("添加通道").performClick()
        compose.onNodeWithText("自定义接口").performScrollTo().performClick()
        // Fields are addressed by position: index 0 is the name, index 1 the address, and index 2
        // a further field that the second test fills.
        val inputs = compose.onAllNodes(hasSetTextAction())
        inputs[0].performScrollTo().performTextInput("我的接口")
        inputs[1].performScrollTo().performTextInput("https://hooks.example.com/in")
        return inputs
    }

    @Test
    fun addingAWebhookChannelSavesItsAddress() {
        webhookForm()
        compose.onNodeWithText("保存并测试").performScrollTo().performClick()
        // Saving runs in a coroutine, so the test polls until the store has recorded the call.
        compose.waitUntil(5_000) { saved.isNotEmpty() }
        // Destructuring a List uses only its first five elements, so format is left out.
        val (id, kind, name, values, subscription) = saved.single()
        // A new channel is saved with a null id. The values map holds only the address under "url"
        // when nothing else was typed.
        assertEquals(listOf(null, PushKind.Webhook, "我的接口", mapOf("url" to "https://hooks.example.com/in")), listOf(id, kind, name, values))
        // With no subscription chosen on the form, the page passes phoneNotice.
        assertEquals(PushSubscription.phoneNotice, subscription)
    }

    @Test
    fun aValueTypedWithASpaceInsideKeepsIt() {
        val inputs = webhookForm()
        // Typed as a person types it: the space is the last key until the token follows.
        inputs[2].performScrollTo().performTextInput("Bearer ")
        // The second input continues the same field's text. If the first part were trimmed on its
        // own, the joined value would lose its space.
        inputs[2].performTextInput("abc123")
        compose.onNodeWithText("保存并测试").performScrollTo().performClick()
        compose.waitUntil(5_000) { saved.isNotEmpty() }
        // Index 3 is the values map. The third field's text is stored under the "authorization"
        // key.
        assertEquals("Bearer abc123", (saved.single()[3] as Map<*, *>)["authorization"])
    }
}
