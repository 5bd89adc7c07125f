/*
 * Pins a two-file embedding model, weights and vocabulary, to fixed URLs, sizes and hashes, and
 * stores each file under no-backup storage in a folder keyed by model id and spec id. download
 * skips any file that ModelVerification already accepts. Otherwise it fetches the file to a
 * partial file, checks it, renames it into place and only then records it. ready checks both
 * folders.
 */
package app.garvimex.search

import android.content.Context
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.transcribe.local.ModelSpec
import app.garvimex.transcribe.local.ModelVerification
import app.garvimex.transcribe.local.downloadModelFile
import java.io.File

object SearchModels {
    const val revision = "75c43b069aac4d136ba6bc1122f995fedcfd2781"
    private const val base = "https://huggingface.co/Xenova/bge-small-zh-v1.5/resolve/$revision"
    const val modelId = "bge-small-zh-v1.5-int8-$revision"

    val weights = spec("weights", "onnx/model_quantized.onnx", 24_010_842, "15b717c382bcb518ba457b93ea6850ede7f4f1cd8937454aa06972366cd19bcc")
    val vocab = spec("vocab", "vocab.txt", 109_540, "45bbac6b341c319adc98a532532882e91a9cefc0329aa57bac9ae761c27b291c")

    private fun spec(id: String, path: String, size: Long, sha: String) =
        ModelSpec(id, "$base/$path", size, sha, path.substringAfterLast('/'), size, sha, false)

    /**
     * Because modelId embeds the revision, a new revision gets fresh folders instead of reusing
     * old files.
     */
    fun directory(context: Context, spec: ModelSpec) = File(context.noBackupFilesDir, "search-models/$modelId/${spec.id}")
    fun file(context: Context, spec: ModelSpec) = File(directory(context, spec), spec.modelName)
    fun ready(context: Context) = listOf(weights, vocab).all { ModelVerification.matches(directory(context, it), it) }

    suspend fun download(context: Context) {
        listOf(weights, vocab).forEach { spec ->
            val dir = directory(context, spec)
            if (ModelVerification.matches(dir, spec)) return@forEach
            check(dir.mkdirs() || dir.isDirectory)
            val partial = File(dir, "download.part")
            downloadModelFile(spec, partial)
            // The message lambda runs only when the check fails, so the partial file is deleted
            // exactly when its size or hash is wrong, just before the exception is thrown.
            check(partial.length() == spec.modelBytes && LocalModels.hash(partial) == spec.modelHash) { "模型校验失败".also { partial.delete() } }
            check(partial.renameTo(file(context, spec)))
            ModelVerification.record(dir, spec)
        }
    }
}
