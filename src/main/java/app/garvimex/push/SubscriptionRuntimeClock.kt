/*
 * Supplies the current time in epoch milliseconds on each call.
 */
package app.garvimex.push

private object SubscriptionRuntimeClock : () -> Long {
 override fun invoke() = System.currentTimeMillis()
}
