/*
 * Checks SkillFiles. Built-in skills come from the app assets, while settings and prompts are kept
 * on disk and survive a fresh instance. Built-ins can also be copied as user skills. The second
 * test builds SkillFiles over its own directory, with a lambda that supplies the meeting
 * definition. Changing the version that lambda reports, then calling reload, marks the copy as
 * behind its source.
 */
package app.garvimex.skills

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkillFilesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun builtInSkillsLoadFromAssetsAndTheirSettingsAndPromptsSurviveAReload() {
        val files = SkillFiles(context)
        val ids = files.skills.value.map { it.id }
        // The core skills come first; the import skills are read by the importer, not listed.
        assertEquals(listOf("timeline", "review"), ids.take(2))
        assertTrue(ids.containsAll(listOf("meeting", "evening_note", "weekly")))
        assertFalse(ids.any { it.startsWith("import_") })

        // The edit turns the skill on and sets a Daily trigger at 20 * 60 = 1200 minutes with the
        // set {5}.
        files.change("weekly") { it.put("enabled", true).put("schedule", SkillJson.trigger(SkillTrigger.Daily(20 * 60, setOf(5)))) }
        assertTrue(files.savePrompt("weekly", "只写三条").isSuccess)
        // A prompt that is only a space is rejected, and the saved "只写三条" stays in place.
        assertTrue(files.savePrompt("weekly", " ").isFailure)

        // A new SkillFiles instance has to read everything back from disk, which proves the
        // changes were written there.
        val again = SkillFiles(context).skills.value.single { it.id == "weekly" }
        assertTrue(again.enabled)
        assertEquals(SkillTrigger.Daily(20 * 60, setOf(5)), again.trigger)
        assertTrue(again.promptCustomized)
        files.resetPrompt("weekly")
        // After resetPrompt, prompt() returns the default again and the skill is no longer flagged
        // as customized.
        assertEquals(files.defaultPrompt("weekly"), files.prompt("weekly"))
        assertFalse(files.skills.value.single { it.id == "weekly" }.promptCustomized)
    }

    @Test
    fun copiesOfABuiltInGetFreshIdsAndKnowWhenTheSourceMovedOn() {
        // Uses a separate "copies" directory, so these copies stay apart from the first test's
        // files.
        val root = File(context.filesDir, "copies")
        var version = 1
        // The lambda reads the meeting skill.json from the assets and applies the current value of
        // version; reload reads it again.
        val files = SkillFiles(root) {
            val json = context.assets.open("skills/meeting/skill.json").bufferedReader().use { it.readText() }
            val definition = SkillJson.parse(json, SkillOrigin.Builtin)
            listOf(definition.copy(skill = definition.skill.copy(version = version)) to "会议要求")
        }
        // The first copy gets the id "my_meeting" and the second gets "my_meeting_2".
        assertEquals("my_meeting", files.copyAsMine("meeting").getOrThrow())
        assertEquals("my_meeting_2", files.copyAsMine("meeting").getOrThrow())
        // Only built-ins are copied.
        assertTrue(files.copyAsMine("my_meeting").isFailure)
        // The copy takes the prompt supplied with its source, "会议要求".
        assertEquals("会议要求", files.prompt("my_meeting"))

        version = 2
        files.reload()
        // The copy was made at version 1, so once the source reports version 2 it is flagged
        // upstreamUpdated.
        assertTrue(files.skills.value.single { it.id == "my_meeting" }.upstreamUpdated)
        files.deleteMine("my_meeting_2")
        assertFalse(files.skills.value.any { it.id == "my_meeting_2" })
    }
}
