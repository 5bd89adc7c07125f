package app.garvimex.push

import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/**
 * Validation is shape-level (JSONObject's gets throw on wrong types); a state file
 * that fails it is reset.
 */
class PushSyncState(private val file: File) {
    /**
     * The state file is read and checked once, at construction.
     */
    val json: JSONObject = try {
        (if (file.exists()) JSONObject(file.readText()) else JSONObject()).also {
            for (name in listOf("files", "records", "templates", "summaryCounts")) {
                // has() comes first because a missing section is allowed; only a present one of
                // the wrong type fails.
                if (it.has(name)) it.getJSONObject(name)  // type-checked: throws on wrong shape
            }
            if (it.has("since") && !it.isNull("since")) LocalDate.parse(it.getString("since"))
            it.optJSONObject("records")?.let { records ->
                records.keys().forEach { key ->
                    require(Regex("(event|item|card|review|line):[0-9]+").matches(key))
                    records.getString(key)
                }
            }
            it.optJSONObject("templates")?.let { t -> t.keys().forEach { k -> t.getString(k) } }
        }
    } catch (e: Exception) {
        // Corrupt state is reset and reported as a notice.
        if (e !is org.json.JSONException && e !is IllegalArgumentException &&
            e !is java.time.DateTimeException
        ) throw e
        // The notice is only recorded while a trace is active.
        PushTrace.current()?.notices?.add("同步状态损坏，已重置该通道，下次全量重推")
        // The empty state is written back at once, so the corrupt file is not read again.
        JSONObject().also { file.writeText(it.toString()) }
    }
    /**
     * Missing sections are created inside json, so edits to them are saved.
     */
    val files: JSONObject = json.optJSONObject("files") ?: JSONObject().also { json.put("files", it) }
    val records: JSONObject = json.optJSONObject("records") ?: JSONObject().also { json.put("records", it) }
    val templates: JSONObject = json.optJSONObject("templates") ?: JSONObject().also { json.put("templates", it) }

    /** Writes a temporary file, syncs it, then renames it over the state file. */
    fun save() {
        file.parentFile!!.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        java.io.FileOutputStream(tmp).use {
            it.write(json.toString().toByteArray())
            it.fd.sync()
        }
        // renameTo returns false rather than throwing, so a failed rename is turned into an error
        // here.
        check(tmp.renameTo(file)) { "同步状态保存失败" }
    }

    /** The catch-up start date, fixed on first call (or on [rebuild]): backfillDays days
     * wide inclusive of today; null when there is no catch-up. */
    fun since(subscription: PushSubscription, today: LocalDate, rebuild: Boolean = false): LocalDate? {
        // The start date is saved as soon as it is set, so later runs keep the same catch-up
        // window.
        if (rebuild || !json.has("since")) {
            json.put("since", subscription.backfillDays?.let {
                // For example, 30 days gives today minus 29 days, while 0 or 1 gives today.
                today.minusDays((it.toLong() - 1).coerceAtLeast(0)).toString()
            } ?: JSONObject.NULL)
            save()
        }
        return if (json.isNull("since")) null else LocalDate.parse(json.getString("since"))
    }
}
