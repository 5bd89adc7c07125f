/*
 * Adapts an element-based contentType function to the index-based form a lazy list needs.
 */
package app.garvimex.yuban

/** 懒加载列表的 contentType 插槽：按下标取出元素交给 [contentType]。 */
private class RemindersContentType3(
    private val contentType: (Any?) -> (Any),
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
