/*
 * Stores the card as the opened thing record when invoked; the cast throws if card is not a
 * ThingRecord.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.things.ThingRecord

internal class OpenThingRecord(
    private val card: Any,
    private val openedThingRecord: MutableState<ThingRecord?>,
) : () -> Unit {
    override fun invoke() {
        openedThingRecord.value = (card as ThingRecord)
    }
}
