/*
 * Holds one action item; it counts as pending until its status matches a settled status, ignoring
 * case.
 */
package app.garvimex.yuban

import java.util.Locale

data class ActionItem(
    val id: String,
    val hash: String,
    val title: String,
    val kind: String,
    val summary: String?,
    val status: String,
    val taskId: String?,
) {
    /**
     * Locale.ROOT keeps the lowercasing locale-independent, and an unknown status stays pending.
     */
    val isPending: Boolean
        get() = status.lowercase(Locale.ROOT) !in SETTLED_STATUSES

    private companion object {
        val SETTLED_STATUSES = setOf(
            "approved",
            "denied",
            "rejected",
            "done",
            "executed",
            "cancelled",
            "canceled",
            "expired",
        )
    }
}
