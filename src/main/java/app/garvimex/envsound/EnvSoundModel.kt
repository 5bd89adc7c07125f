/*
 * Downloads, verifies and runs an audio-tagging model kept under the app's no-backup directory.
 * download() fetches a bzip2 tar archive and extracts the entries whose names appear in files,
 * checking each one's size. It then relies on checkReady() to compare every file's length and hash
 * before it publishes Ready through state. infer() requires that verification; it splits the PCM
 * into windows, tags each window and keeps every label's highest probability. Between beginBatch()
 * and endBatch() the loaded tagger is kept across infer() calls instead of being released after
 * each one.
 */
package app.garvimex.envsound

import android.content.Context
import android.os.SystemClock
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.transcribe.local.ModelSpec
import app.garvimex.transcribe.local.downloadModelFile
import com.k2fsa.sherpa.onnx.AudioTagging
import com.k2fsa.sherpa.onnx.AudioTaggingConfig
import com.k2fsa.sherpa.onnx.AudioTaggingModelConfig
import com.k2fsa.sherpa.onnx.OfflineZipformerAudioTaggingModelConfig
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

class EnvSoundModel(private val context: Context) {
  private val dir = File(context.noBackupFilesDir, "env-sound/zipformer-small-2024-04-15")
  private val lock = Mutex()
  /**
   * Caches a successful check; once true, checkReady skips reading and hashing the files again.
   */
  private var verified = false
  private var batch = false
  /**
   * Holds a tagger only while batch is true; endBatch releases it and clears it.
   */
  private var retained: AudioTagging? = null
  val state = MutableStateFlow<EnvModelState>(EnvModelState.NotDownloaded)

  suspend fun checkReady(): Boolean = withContext(Dispatchers.IO) {
    // Each file must exist and match its expected length and hash; all() stops at the first
    // mismatch, so a missing model file means the label file is never hashed.
    if (!verified) verified = files.all { (name, spec) ->
      File(dir, name).let { it.isFile && it.length() == spec.first && LocalModels.hash(it) == spec.second }
    }
    if (verified) state.value = EnvModelState.Ready
    verified
  }

  suspend fun download() = lock.withLock {
    // Returns early when the files already verify, so a caller that waited on the lock after
    // another download finished does no work.
    if (checkReady()) return@withLock
    state.value = EnvModelState.Downloading(0f)
    try {
      dir.mkdirs()
      val archive = File(dir, "upstream.part")
      val spec = ModelSpec(
        "env-sound",
        upstream,
        111_034_072L,
        "07e2fafcdcbc461f2816188d9b0bbafced12584030cf67d5652e549ef256a2c6",
        "model.int8.onnx",
        27_038_066L,
        files.getValue("model.int8.onnx").second,
        false,
      )
      // Progress messages carry a percentage that is mapped onto the download state.
      downloadModelFile(spec, archive, { message ->
        Regex("下载 ([0-9]+)%").find(message)?.groupValues?.get(1)?.toFloatOrNull()?.let { state.value = EnvModelState.Downloading(it / 100f) }
      })
      // Streams the archive through bzip2 and tar decoding and matches entries by base name, so
      // the archive's folder prefix doesn't matter and other entries are skipped.
      TarArchiveInputStream(BZip2CompressorInputStream(archive.inputStream().buffered())).use { tar ->
        while (true) {
          // Lets cancellation stop the extraction between entries.
          currentCoroutineContext().ensureActive()
          val entry = tar.nextTarEntry ?: break
          val name = entry.name.substringAfterLast('/')
          if (entry.isFile && name in files) {
            // A size mismatch throws here and ends in the Failed branch below.
            check(entry.size == files.getValue(name).first)
            File(dir, name).outputStream().use(tar::copyTo)
          }
        }
      }
      archive.delete()
      // The earlier checkReady call returned false, so verified is still false and this call
      // hashes the freshly written files.
      check(checkReady()) { "模型校验失败" }
    } catch (e: CancellationException) {
      state.value = EnvModelState.NotDownloaded
      throw e
    } catch (e: Exception) {
      state.value = EnvModelState.Failed("模型下载或校验失败，请重试")
    }
  }

  /**
   * Synchronized on the same instance as beginBatch and endBatch, so infer calls run one at a time
   * and never overlap a release of the retained tagger.
   */
  @Synchronized
  fun infer(pcm: ShortArray, timing: (String) -> Unit = {}, metrics: (loadMs: Long, prepareMs: Long, inferenceMs: Long) -> Unit = { _, _, _ -> }): Map<String, Float> {
    check(verified)
    val loadStart = SystemClock.elapsedRealtime()
    // Reuses the retained tagger when there is one; otherwise it builds a new one with two threads
    // and topK 527, and keeps it only in batch mode.
    val tagger = retained ?: AudioTaggingModelConfig(
      zipformer = OfflineZipformerAudioTaggingModelConfig(File(dir, "model.int8.onnx").path),
      numThreads = 2,
    ).let {
      AudioTagging(config = AudioTaggingConfig(it, File(dir, "class_labels_indices.csv").path, topK = 527))
    }.also { if (batch) retained = it }
    val loaded = SystemClock.elapsedRealtime()
    var prepareMs = 0L
    var inferenceMs = 0L
    val aggregate = mutableMapOf<String, Float>()
    try {
      // Each window gets its own stream, which is released in finally even when a check below
      // throws.
      EnvSoundRules.windows(pcm.size).forEach { window ->
        tagger.createStream().let { stream ->
          try {
            val sampled = SystemClock.elapsedRealtime()
            val input = EnvSoundSamples.window(pcm, window)
            prepareMs += SystemClock.elapsedRealtime() - sampled
            val start = SystemClock.elapsedRealtime()
            stream.acceptWaveform(input, 16_000)
            // Scores merge by maximum, so a label that scores 0.2 in one window and 0.7 in another
            // ends at 0.7.
            tagger.compute(stream, 527).also {
              inferenceMs += SystemClock.elapsedRealtime() - start
              // A result must hold all 527 labels, each with a finite probability in 0..1; any
              // violation throws out of infer.
              check(it.size == 527)
              it.forEach { event -> check(event.prob.isFinite() && event.prob in 0f..1f) }
            }.forEach { aggregate[it.name] = maxOf(aggregate[it.name] ?: 0f, it.prob) }
          } finally {
            stream.release()
          }
        }
      }
    } finally {
      // Outside batch mode the tagger is freed after every call; metrics and timing still report
      // even when a check threw.
      if (!batch) tagger.release()
      metrics(loaded - loadStart, prepareMs, inferenceMs)
      timing("加载=${loaded-loadStart}ms 采样准备=${prepareMs}ms 推理=${inferenceMs}ms")
    }
    return aggregate
  }

  /** Deletes files under env-sound/clips that no stored row points at any more. */
  suspend fun cleanupUnusedClips(dao: EnvSoundDao) {
    // Returns without doing anything when the clips directory is missing or can't be listed.
    val clips = File(context.noBackupFilesDir, "env-sound/clips").listFiles() ?: return
    // Reads only the first emission of observe(); both sides are made absolute so stored relative
    // paths still match.
    val used = dao.observe().first().mapTo(HashSet()) { File(it.path).absolutePath }
    clips.filter { it.isFile && it.absolutePath !in used }.forEach(File::delete)
  }

  @Synchronized fun beginBatch() { batch = true }
  @Synchronized fun endBatch() { batch = false; retained?.release(); retained = null }

  companion object {
    const val upstream = "https://github.com/k2-fsa/sherpa-onnx/releases/download/audio-tagging-models/sherpa-onnx-zipformer-small-audio-tagging-2024-04-15.tar.bz2"
    /**
     * Maps each extracted file name to its expected byte length and hash; the linked map keeps the
     * order in which files are checked.
     */
    val files = linkedMapOf(
      "model.int8.onnx" to (27_038_066L to "69304b8a1b96bbe6b7d16c24079f0732c65faf3568a14cb82a8238c709afe76c"),
      "class_labels_indices.csv" to (14_675L to "cdd1049833c4b86127c2773ac0d14a2754b6a6d0d1798002ed5c66e699708429"),
    )
  }
}
