/*
 * Lets a list look up an item key by index rather than by skill.
 */
package app.garvimex.ui.skills

import app.garvimex.skills.Skill

/** 按下标取条目，再用 [key] 算出它的 key。 */
class ItemKeyFirst(private val key: (Skill) -> Any?, private val items: List<Skill>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
