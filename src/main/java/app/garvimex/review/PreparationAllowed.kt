/*
 * A coroutine context element holding one boolean, read with
 * coroutineContext[PreparationAllowed]?.value through the Key companion.
 */
package app.garvimex.review

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 协程上下文开关（由调用方设置）：本轮生成是否允许屏幕上下文补入。
 */
internal class PreparationAllowed(val value: Boolean) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<PreparationAllowed>
}
