/*
 * List-item content-type provider that returns null for every item.
 */
package app.garvimex.ui.items

object DayDiaryLambda13DefaultItems1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
