/*
 * Checks ThingPrompt from both ends. parse turns a model reply into pending record rows for a
 * batch of transcript lines. context, known and input choose and package what the request sends.
 * The helpers build lines timed by their id and things whose latest record places them in a
 * drawer.
 */
package app.garvimex.things

import app.garvimex.data.TranscriptLineEntity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies working Android classes, such as the org.json JSONObject read below.
 */
@RunWith(RobolectricTestRunner::class)
class ThingPromptTest {
    /**
     * A line with id n starts at n minutes (n × 60,000 ms) and lasts 500 ms, so the ids double as
     * minute marks for the context window.
     */
    private fun line(id: Long, text: String) = TranscriptLineEntity(id, 1, id * 60_000, id * 60_000 + 500, text, null, "我")

    private fun thing(id: Long, name: String, aliases: List<String> = emptyList()): Thing {
        val latest = ThingRecord(id, id, name, ThingAction.Placed, "抽屉", null, ThingOwner.Mine, 0, null, null, RecordStatus.Accepted, ThingOrigin.Typed)
        return Thing(id, name, aliases, ThingOwner.Mine, latest, "抽屉", 0, 1, false)
    }

    @Test
    fun replyItemsBecomeProposalsOnlyWhenCompleteAndOnTheGivenLines() {
        val lines = listOf(line(10, "钥匙放鞋柜了，记一下"), line(11, "充电宝借给老王了"))
        val reply = """```json
            {"items":[
              {"lineId":10,"name":"钥匙","action":"Placed","place":"鞋柜","owner":"Mine","thingId":7,"sameAs":99,"explicit":true},
              {"lineId":11,"name":"充电宝","action":"Lent","who":null},
              {"lineId":12,"name":"伞","action":"TakenAway"},
              {"lineId":11,"name":"雨衣","action":"Lost"},
              {"lineId":11,"name":"充电宝","action":"Lent","who":"老王","owner":"Boss"}
            ]}```"""
        val rows = ThingPrompt.parse(reply, lines, known = setOf(7L), at = 5).map { it.row }
        assertEquals(listOf("钥匙", "充电宝"), rows.map { it.name })
        val keys = rows[0]
        // A known thingId stays, an unknown sameAs is dropped; the time is the line's, not the reply's.
        assertEquals(7L, keys.thingId)
        assertNull(keys.sameAsId)
        assertEquals(10 * 60_000L, keys.at)
        assertEquals(10L, keys.sourceLineId)
        assertEquals("钥匙放鞋柜了，记一下", keys.sourceText)
        assertTrue(keys.explicit)
        // Parsed rows start as Pending, with createdAt taken from the at argument (5).
        assertEquals("Pending", keys.status)
        assertEquals(5L, keys.createdAt)
        // The reply said owner "Boss", but the row comes back as "Mine".
        assertEquals("Mine", rows[1].owner)
        assertEquals("老王", rows[1].who)
    }

    @Test
    fun requestCarriesTheLinesAndOnlyTheThingsTheyName() {
        val lines = listOf(line(100, "车钥匙在我包里"))
        // Lines more than 30 minutes back, and the batch's own lines, are no context.
        val context = ThingPrompt.context(lines, listOf(line(50, "很早以前的话"), line(99, "你看到我钥匙了吗"), line(100, "车钥匙在我包里")))
        assertEquals(listOf(99L), context.map { it.id })
        // 钥匙 is named inside 车钥匙 and in the context line, and 雨伞 matches through its alias 包 in
        // 我包里. 护照 appears nowhere, so only ids 2 and 3 remain.
        val known = ThingPrompt.known(lines, context, listOf(thing(1, "护照"), thing(2, "钥匙"), thing(3, "雨伞", listOf("包"))))
        assertEquals(listOf(2L, 3L), known.map { it.id })
        val input = JSONObject(ThingPrompt.input(lines, context, known, auto = true))
        assertEquals(100L, input.getJSONArray("lines").getJSONObject(0).getLong("id"))
        assertEquals("钥匙", input.getJSONArray("known").getJSONObject(0).getString("name"))
        // The auto flag passes through to the JSON input as a boolean.
        assertTrue(input.getBoolean("auto"))
    }
}
