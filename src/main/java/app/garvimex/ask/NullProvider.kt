/*
 * A private singleton function object whose every call returns null.
 */
package app.garvimex.ask

private object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
