/*
 * Looks up the skill at an index and returns the content type that contentType gives for it.
 */
package app.garvimex.ui.skills

import app.garvimex.skills.Skill

class ItemContentTypeSecond(private val contentType: (Skill) -> Any?, private val items: List<Skill>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
