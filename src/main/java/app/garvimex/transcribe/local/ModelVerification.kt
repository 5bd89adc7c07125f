/*
 * Decides whether a model directory can be used without rehashing the model file. ensure first
 * trusts a JSON record in "verified" whose hash, sizes and modification times still match the
 * files. Failing that, it accepts the older plain-text record only after LocalModels.hash
 * recomputes the model hash. It then rewrites the record in the JSON form.
 */
package app.garvimex.transcribe.local

import java.io.File

import org.json.JSONObject

internal object ModelVerification {
    // Compares the JSON record in "verified" with the current model and tokens files.
    fun matches(dir: File, spec: ModelSpec): Boolean = runCatching {
        val cached = JSONObject(File(dir, "verified").readText())
        val model = File(dir, spec.modelName)
        cached.getString("sha256") == spec.modelHash &&
            model.length() == spec.modelBytes &&
            cached.getLong("bytes") == model.length() &&
            cached.getLong("modified") == model.lastModified() &&
            (!spec.needsTokens || (File(dir, "tokens.txt").let {
                it.length() > 0L &&
                    cached.getLong("tokensBytes") == it.length() &&
                    cached.getLong("tokensModified") == it.lastModified()
            }))
    }.getOrDefault(false)

    // Older format: "verified" holds only the model hash as plain text.
    fun legacy(dir: File, spec: ModelSpec): Boolean = runCatching {
        File(dir, "verified").readText().trim() == spec.modelHash &&
            File(dir, spec.modelName).length() == spec.modelBytes &&
            (!spec.needsTokens || File(dir, "tokens.txt").length() > 0L)
    }.getOrDefault(false)

    fun record(dir: File, spec: ModelSpec) {
        val model = File(dir, spec.modelName)
        val tokens = File(dir, "tokens.txt")
        val metadata = JSONObject()
            .put("sha256", spec.modelHash)
            .put("bytes", model.length())
            .put("modified", model.lastModified())
            .put("tokensBytes", tokens.length())
            .put("tokensModified", tokens.lastModified())
        // Writing to a side file and then renaming it means a half-written file is never read as
        // "verified".
        val pending = File(dir, "verified.tmp")
        pending.writeText(metadata.toString())
        check(pending.renameTo(File(dir, "verified"))) { "Check failed." }
    }

    fun ensure(dir: File, spec: ModelSpec): Boolean {
        if (matches(dir, spec)) return true
        // The old format gives no sizes or times to compare, so the full hash must agree before
        // the record is upgraded.
        if (!legacy(dir, spec) || LocalModels.hash(File(dir, spec.modelName)) != spec.modelHash) {
            return false
        }
        record(dir, spec)
        return true
    }
}
