/*
 * Turns a per-skill content-type function into a lookup by list index.
 */
package app.garvimex.ui.skills

import app.garvimex.skills.Skill

class ItemContentTypeFirst(private val contentType: (Skill) -> Any?, private val items: List<Skill>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
