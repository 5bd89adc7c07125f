package app.garvimex.yuban

/** 对任意元素恒返回 `null` 的默认 contentType 插槽。 */
private object RemindersNullContentType9 : Function1<Any?, Any?> {
    /**
     * Every item yields the same null type, sharing one reuse category.
     */
    override fun invoke(item: Any?): Any? = null
}
