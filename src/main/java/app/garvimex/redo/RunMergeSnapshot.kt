package app.garvimex.redo

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// runMerge：以当前 selectors 状态同时作为 before 与 after 写入 snapshot
internal fun RedoEngine.runMergeSnapshot(checkpoint: () -> Unit, selectors: Map<String, String>, snapshot: Ref.ObjectRef<RedoSnapshotRow?>, id: String): suspend () -> Unit = { checkpoint()
        val state = snapshots.capture(selectors)
        snapshot.element = RedoSnapshotRow(jobId = id, at = now(), payload = JSONObject().put("before", state).put("after", state).toString())
        dao.snapshot(snapshot.element!!)
}
