/*
 * Keeps per-recording upload progress and byte usage in a JSON file, and decides which recordings
 * still need sending. The "records" object maps a recording id to its remote path, an "audio" flag
 * and the hash of the last uploaded text. The "daily" object maps ISO dates to byte totals, and
 * "since" fixes the backfill start the first time it is needed. candidates filters rows by date
 * window and subscription, pending checks each one against its record, path reserves a remote
 * name, and account adds bytes. Changes made through account or through a record returned by path
 * only reach disk when save is called.
 */
package app.garvimex.recordings

import app.garvimex.push.AudioPush
import app.garvimex.push.AudioPushStatus
import app.garvimex.push.PushSubscription
import app.garvimex.push.sha256
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

internal class RecordingUploadState(private val file: File) {
    val json = if (file.exists()) JSONObject(file.readText()) else JSONObject()
    val records = json.optJSONObject("records") ?: JSONObject().also { json.put("records", it) }

    /**
     * Writes to a sibling .tmp file, syncs it to disk, then renames it over the target, so a crash
     * leaves a whole file rather than a partial one. A failed rename throws IllegalStateException.
     */
    fun save() {
        file.parentFile!!.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.outputStream().use {
            it.write(json.toString().toByteArray())
            it.fd.sync()
        }
        check(tmp.renameTo(file)) { "无法保存录音上传状态" }
    }

    /**
     * The backfill start is stored the first time, so it stays fixed as today advances. With
     * backfillDays 3 it is today minus 2 days; 0 or less gives today. The result is the later of
     * that start and the rangeDays window, or null, meaning no lower bound.
     */
    fun since(s: PushSubscription, today: LocalDate): LocalDate? {
        if (!json.has("since")) {
            json.put("since", s.backfillDays?.let { today.minusDays((it - 1L).coerceAtLeast(0)).toString() } ?: JSONObject.NULL)
            save()
        }
        return listOfNotNull(json.takeUnless { it.isNull("since") }?.getString("since")?.let(LocalDate::parse), s.rangeDays?.let { today.minusDays(it - 1L) }).maxOrNull()
    }

    /**
     * Keeps rows from the start through today, inclusive.
     */
    fun candidates(rows: List<RecordingSource>, s: PushSubscription, today: LocalDate): List<RecordingSource> {
        if (s.audio == AudioPush.Off) return emptyList()
        val start = since(s, today)
        return rows.filter {
            (start == null || it.day >= start) && it.day <= today
                && !(s.excludeMedia && it.excluded) && (s.audio != AudioPush.Speech || it.speech)
        }
    }

    /**
     * True when the audio is not yet marked uploaded and the local file exists. Also true when the
     * audio is uploaded, text is wanted, the recording is completed and its text hash differs from
     * the stored one.
     */
    fun pending(row: RecordingSource, s: PushSubscription): Boolean {
        val old = records.optJSONObject(row.id.toString())
        val audio = (old == null || !old.optBoolean("audio")) && row.file.isFile
        return audio || old != null && old.optBoolean("audio") && s.audioWithText && row.completed && old.optString("textHash") != row.text.sha256()
    }

    fun status(rows: List<RecordingSource>, s: PushSubscription, now: Long): AudioPushStatus {
        if (s.audio == AudioPush.Off) return AudioPushStatus(0, 0, 0, null, null, null)
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        val daily = json.optJSONObject("daily") ?: JSONObject()
        // This is the "yyyy-MM" prefix that daily keys for this month start with.
        val month = today.toString().take(7)
        val monthBytes = daily.keys().asSequence().filter { it.startsWith(month) }.sumOf { daily.getLong(it) }
        // Sums today and the six days before it, with missing days counted as zero. For example,
        // 700 bytes over the week projects to 3000.
        val recent = (0..6L).sumOf { daily.optLong(today.minusDays(it).toString()) }
        return AudioPushStatus(
            records.keys().asSequence().count { records.getJSONObject(it).optBoolean("audio") },
            candidates(rows, s, today).count { pending(it, s) },
            monthBytes,
            // Last seven days scaled to a 30-day month.
            (recent * 30.0 / 7).toLong(),
            json.optLong("lastAt").takeIf { it > 0L },
            json.optString("error").ifBlank { null },
        )
    }

    /**
     * Adds to today's total, sets lastAt and clears any error, but does not save.
     */
    fun account(bytes: Long, now: Long) {
        val day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        val daily = json.optJSONObject("daily") ?: JSONObject().also { json.put("daily", it) }
        daily.put(day, daily.optLong(day) + bytes)
        json.put("lastAt", now)
        json.remove("error")
    }

    /**
     * Returns the existing record if there is one. Otherwise it tries "base.ogg", then "base
     * 2.ogg", "base 3.ogg" and so on until no other record uses the name. It saves at once so the
     * name stays reserved.
     */
    fun path(row: RecordingSource): JSONObject {
        records.optJSONObject(row.id.toString())?.let { return it }
        val used = records.keys().asSequence().map { records.getJSONObject(it).getString("path") }.toSet()
        val base = "录音/${row.day}/${row.stem}"
        var path = "$base.ogg"
        var i = 2
        while (path in used) path = "$base $i.ogg".also { i++ }
        return JSONObject().put("path", path).also { records.put(row.id.toString(), it); save() }
    }
}
