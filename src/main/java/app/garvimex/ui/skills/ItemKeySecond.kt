/*
 * Turns a per-skill key function into a lookup by list index.
 */
package app.garvimex.ui.skills

import app.garvimex.skills.Skill

class ItemKeySecond(private val key: (Skill) -> Any?, private val items: List<Skill>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
