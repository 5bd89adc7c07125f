/*
 * Checks how SkillDao.mergeWithReason saves "people" skill cards for day 20_000. A card whose
 * entity matches an existing card's entity or alias replaces that card and joins their names. A
 * new entity is refused with Full once the day already holds max cards. A card the owner deleted
 * is refused with Deleted unless the merge is manual.
 */
package app.garvimex.skills

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.CaptureDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkillDaoMergeTest {
    private val db = CaptureDatabase.open(ApplicationProvider.getApplicationContext<Context>(), "skills.db")
    private val dao = db.skills()

    @After
    fun close() = db.close()

    /**
     * Only the entity, aliases and title vary between cards; the skill, the day and every other
     * field stay fixed.
     */
    private fun card(entity: String, aliases: String = "[]", title: String = entity) = SkillCardRow(
        skillId = "people", skillVersion = 1, skillName = "人物", icon = "user", date = 20_000, entity = entity,
        at = 1, endAt = null, title = title, summary = "", fieldsJson = "[]", valuesJson = "{}", evidenceJson = "[]",
        generatedAt = 1, manual = false, aliasesJson = aliases,
    )

    @Test
    fun aCardAboutTheSameEntityReplacesTheOldOneAndTheDayLimitHoldsForNewOnes() = runBlocking {
        assertTrue((dao.mergeWithReason(card("老王", """["王总"]"""), max = 2, manual = false) as SkillMergeResult.Saved).isNew)
        // "王总" is an alias of the stored card, so the new card replaces it rather than being
        // added.
        val merged = dao.mergeWithReason(card("王总", title = "新"), max = 2, manual = false) as SkillMergeResult.Saved
        assertEquals(false, merged.isNew)
        assertEquals(setOf("王总", "老王"), merged.row.entities())
        // The day keeps one row, carrying the newer title.
        assertEquals(listOf("新"), dao.dayRows("people", 20_000).map { it.title })

        dao.mergeWithReason(card("小李"), max = 2, manual = false)
        // The day now holds two rows, the merged card and "小李", so with max = 2 the new entity
        // "小张" is refused with Full(2).
        assertEquals(SkillMergeResult.Full(2), dao.mergeWithReason(card("小张"), max = 2, manual = false))
    }

    @Test
    fun aCardTheOwnerDeletedComesBackOnlyByHand() = runBlocking {
        val saved = dao.mergeWithReason(card("老王"), max = 3, manual = false) as SkillMergeResult.Saved
        dao.delete(saved.row.id, 5)
        // The same entity as the deleted card is refused as long as the merge is not manual.
        assertEquals(SkillMergeResult.Deleted, dao.mergeWithReason(card("老王"), max = 3, manual = false))
        assertTrue((dao.mergeWithReason(card("老王"), max = 3, manual = true) as SkillMergeResult.Saved).isNew)
    }
}
