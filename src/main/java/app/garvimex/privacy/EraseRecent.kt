/*
 * Extension form of range erasing that gives erase the segments loaded by recentSegments.
 */
package app.garvimex.privacy

internal suspend fun RoomPrivacyActions.eraseRecent(
    from: Long,
    until: Long,
): ForgetResult =
    erase { recentSegments(this, from, until) }
