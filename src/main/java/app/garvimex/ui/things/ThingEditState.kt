/*
 * Keeps a form's fields as Compose state seeded from a ThingEdit, checks them through valid, and
 * turns them back into a ThingEdit with toEdit. A null place or who becomes an empty string for
 * editing.
 */
package app.garvimex.ui.things

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garvimex.things.ThingAction
import app.garvimex.things.ThingEdit
import app.garvimex.things.ThingOwner

/**
 * 编辑物品表单的可编辑状态，由 [ThingEdit] 预填，[toEdit] 产出 [ThingEdit]。
 */
class ThingEditState(e: ThingEdit) {
    var name by mutableStateOf(e.name)
    var action by mutableStateOf(e.action)
    var place by mutableStateOf(e.place.orEmpty())
    var who by mutableStateOf(e.who.orEmpty())
    var owner by mutableStateOf(e.owner)

    /**
     * The name must be non-blank. Placed also needs a place and Lent needs who, while any other
     * action needs nothing more.
     */
    val valid: Boolean
        get() = name.isNotBlank() && when (action) {
            app.garvimex.things.ThingAction.Placed -> place.isNotBlank()
            app.garvimex.things.ThingAction.Lent -> who.isNotBlank()
            else -> true
        }

    /**
     * Trims every text field. An empty place, or any place under TakenAway, becomes null, and who
     * is kept only for Lent, so a who of " x " under Placed becomes null.
     */
    fun toEdit(): ThingEdit = ThingEdit(
        name.trim(),
        action,
        place.trim().takeIf { it.isNotEmpty() && action != app.garvimex.things.ThingAction.TakenAway },
        who.trim().takeIf { it.isNotEmpty() && action == app.garvimex.things.ThingAction.Lent },
        owner,
    )
}
