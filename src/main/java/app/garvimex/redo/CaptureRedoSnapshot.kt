/*
 * Captures the tracked selectors' current state and stores it as a new snapshot row whose before
 * and after payloads start out identical. The apply and unchanged-save steps later compare against
 * that after payload.
 */
package app.garvimex.redo

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun captureRedoSnapshot(
    checkpoint: () -> Unit,
    engine: RedoEngine,
    selectors: Map<String, String>,
    snapshot: Ref.ObjectRef<RedoSnapshotRow>,
    id: String,
) {
    checkpoint()
    val payload = engine.snapshots.capture(selectors)
    val row = RedoSnapshotRow(
        jobId = id,
        at = engine.now(),
        payload = JSONObject()
            .put("before", payload)
            .put("after", payload)
            .toString(),
    )

    snapshot.element = row
    engine.dao.snapshot(row)
}
