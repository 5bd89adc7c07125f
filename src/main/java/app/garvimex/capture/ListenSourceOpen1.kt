/*
 * Forwards each Boolean it receives to the receiver's setOpen.
 */
package app.garvimex.capture

internal class ListenSourceOpen1(private val receiver: MicOpenClock) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) { receiver.setOpen(p1) }
}
