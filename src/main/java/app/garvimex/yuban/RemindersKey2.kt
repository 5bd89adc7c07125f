/*
 * Maps a list index to its element's key through the key function.
 */
package app.garvimex.yuban

/** 懒加载列表的 key 插槽：按下标取出元素交给 [key]。 */
private class RemindersKey2(
    private val key: (Any?) -> (Any),
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
