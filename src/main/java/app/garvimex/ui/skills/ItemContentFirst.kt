/*
 * Draws the skill at a given list index as a tile; toggling it writes to the repository and
 * tapping it reports the skill id.
 */
package app.garvimex.ui.skills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.garvimex.skills.Skill
import app.garvimex.skills.SkillRepository
import app.garvimex.skills.SkillStatus

class ItemContentFirst(
    private val items: List<Skill>,
    private val statuses: Map<String, SkillStatus>,
    private val repo: SkillRepository,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie inside items, or this throws.
        val sk = items[i]
        // The status is null when the map has no entry for this id.
        SkillTile(sk, statuses[sk.id], { repo.setEnabled(sk.id, it) }, { onOpen(sk.id) })
    }
}
