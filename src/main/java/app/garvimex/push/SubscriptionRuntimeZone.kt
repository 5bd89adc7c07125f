/*
 * Supplies the system default time zone on each call.
 */
package app.garvimex.push

import java.time.ZoneId

private object SubscriptionRuntimeZone : () -> ZoneId {
 override fun invoke() = ZoneId.systemDefault()
}
