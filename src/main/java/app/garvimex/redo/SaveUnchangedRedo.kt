/*
 * Finishes a redo without writing transcript lines. It confirms that the tracked records,
 * voiceprint state included, still match the after payload, then saves a refreshed after state.
 */
package app.garvimex.redo

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun saveUnchangedRedo(
    engine: RedoEngine,
    payload: JSONObject,
    trackedSelectors: Map<String, String>,
    snapshot: Ref.ObjectRef<RedoSnapshotRow>,
) {
    check(engine.snapshots.unchanged(payload.getJSONObject("after"), voiceprint = true)) {
        "记录已被修改，请重新重做"
    }

    snapshot.element = engine.saveAfter(payload, trackedSelectors, snapshot.element)
}
