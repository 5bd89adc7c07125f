package app.garvimex.importer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaFormat
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.R
import app.garvimex.audio.SileroVad
import app.garvimex.capture.SpeechSegmenter
import app.garvimex.privacy.FileCleanupPending
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The background import AndroidAudioImporter enqueues. It takes the started files one at a time in
 * start order: decodes each, cuts its speech into segments (once per channel when a call is split by
 * channel), stores them under the recording's import record and hands them to transcription. A
 * cancel from the notification drops what that file had stored.
 */
class ImportWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(null)

    private fun foreground(entry: ImportEntry?): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("import", "导入录音", NotificationManager.IMPORTANCE_LOW))
        val builder = NotificationCompat.Builder(applicationContext, "import")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(entry?.let { "正在导入 ${it.pending.info.displayName}" } ?: "正在导入录音")
            .setOngoing(true)
            .setProgress(0, 0, true)
        // CancelImportReceiver reads the file's id from the action.
        entry?.let {
            builder.addAction(
                0, "取消",
                PendingIntent.getBroadcast(
                    applicationContext, 0,
                    Intent(applicationContext, CancelImportReceiver::class.java).setAction(it.pending.id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        return ForegroundInfo(3076, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as GarvimexApp
        val importer = AppGraph.importer as AndroidAudioImporter
        try {
            while (true) {
                val entry = importer.next() ?: break
                val id = entry.pending.id
                // Running in the foreground is best effort; the import goes on without it.
                try {
                    setForeground(foreground(entry))
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
                val error = try {
                    ingest(app, importer, entry)
                    null
                } catch (stopped: CancellationException) {
                    // The entry stays queued and the next run starts it again.
                    importer.interrupted()
                    throw stopped
                } catch (failure: Exception) {
                    if (importer.isCancelled(id)) "已取消导入"
                    else (failure as? ImportFailure)?.message ?: "导入失败，请重新分享录音"
                }
                importer.finish(id, error)
            }
            app.runTranscriptionNow()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }

    private suspend fun ingest(app: GarvimexApp, importer: AndroidAudioImporter, entry: ImportEntry) {
        val id = entry.pending.id
        if (importer.isCancelled(id)) throw ImportFailure("已取消导入")
        val start = entry.startAt ?: throw ImportFailure("导入文件已不存在")
        val kind = entry.kind ?: ImportKind.Normal
        val key = entry.recordKey ?: id
        val dao = app.database.imports()
        // Files of one recording share its record, and a resumed file finds the record it made.
        val record = dao.byPending(key) ?: dao.get(
            dao.insert(
                ImportRecordRow(
                    pendingId = key,
                    fileName = entry.recordName ?: entry.pending.info.displayName,
                    kind = kind.name,
                    startAt = entry.recordStart ?: start,
                    endAt = entry.recordEnd ?: (start + entry.pending.info.durationMillis),
                    byChannel = kind == ImportKind.Call && importer.dual(id),
                ),
            ),
        ) ?: throw ImportFailure("无法保存导入记录")
        val channels = if (record.byChannel) listOf(0, 1) else listOf(0)
        val segments = Ref.IntRef()
        try {
            channels.forEachIndexed { index, channel ->
                // Split channels get their own file names, so each keeps its own saved pieces.
                val sink = ImportSegments(
                    File(applicationContext.cacheDir, "import-pcm"),
                    if (record.byChannel) "$id-$channel" else id,
                    start, record, channel.takeIf { record.byChannel },
                )
                sink.use {
                    SileroVad(applicationContext).use { vad ->
                        val segmenter = SpeechSegmenter(sink)
                        val handler = SampleChunkHandler(
                            importer, id, vad, Ref.LongRef(), segments, sink, app, this, entry, index, channels, segmenter,
                        )
                        var resampler: StreamingResampler? = null
                        ImportDecoder().decode(importer.file(id), onSamples = { chunk, _ ->
                            resampler?.let { handler(it.accept(chunk)) }
                        }) { format ->
                            resampler = StreamingResampler(
                                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                                channel.takeIf { record.byChannel },
                            )
                        }
                        resampler?.let { handler(it.finish()) }
                        segmenter.finish()
                        segments.element += sink.save(app.database, File(applicationContext.filesDir, "import-segments"), entry.asr)
                    }
                }
            }
        } catch (stopped: CancellationException) {
            throw stopped
        } catch (failure: Exception) {
            // A cancelled file leaves nothing behind; a failed one keeps what it stored.
            if (importer.isCancelled(id) && AppGraph.isPrivacyReady) {
                dao.segments(record.id).filter { File(it.path).name.startsWith("$id-") }
                    .forEach { try { AppGraph.privacy.forgetSegment(it.id) } catch (_: FileCleanupPending) {} }
            }
            complete(importer, key, id, record.id)
            throw failure
        }
        complete(importer, key, id, record.id)
    }

    // Once no other file of the recording is waiting, the record is complete; one left without
    // any segment is removed.
    private suspend fun complete(importer: AndroidAudioImporter, key: String, id: String, recordId: Long) {
        if (importer.groupRemaining(key, id)) return
        val dao = (applicationContext as GarvimexApp).database.imports()
        val row = dao.get(recordId) ?: return
        if (dao.segments(recordId).isEmpty()) dao.delete(recordId)
        else dao.update(row.copy(ingestComplete = true))
    }
}
