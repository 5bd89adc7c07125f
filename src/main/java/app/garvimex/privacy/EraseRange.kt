/*
 * Hands erase a lambda that loads the recent segments lying between the two millisecond bounds.
 */
package app.garvimex.privacy

internal suspend fun eraseRange(
    actions: RoomPrivacyActions,
    fromMillis: Long,
    untilMillis: Long,
): ForgetResult =
    actions.erase {
        recentInRange(actions, fromMillis, untilMillis)
    }
