/*
 * Fallback function that yields null for every element passed in.
 */
package app.garvimex.yuban

/** 对任意元素恒返回 `null` 的默认插槽。 */
private object RemindersNullKey5 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
