package app.garvimex.redo

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// run 中的一步：到达检查点后，以 payload 保存 after snapshot
internal fun RedoEngine.runSaveAfterStep(checkpoint: () -> Unit, payload: JSONObject, trackedSelectors: Map<String, String>, snapshot: Ref.ObjectRef<RedoSnapshotRow>): suspend () -> Unit = { checkpoint()
            snapshot.element = saveAfter(payload, trackedSelectors, snapshot.element, true)
}
