package app.garvimex.backup

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Backup file names carry everything a listing needs: "garvimex-full-<stamp>.zip" is a full
 * archive, "garvimex-inc-<stamp>-from-<base stamp>.zip" a delta on the full archive of the base
 * stamp, and ".enc" follows when the file is encrypted. The stamp is the UTC time to the
 * millisecond, e.g. 20240131-083000123. Names in the legacy folder start with "回响-" and are
 * always full.
 */
object BackupNames {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC)
    private val pattern = Regex("(garvimex|回响)-(full|inc)-([0-9]{8}-[0-9]{9})(?:-from-([0-9]{8}-[0-9]{9}))?[.]zip([.]enc)?")

    /** A delta's base must be a current full backup with the same encryption. */
    fun create(at: Long, encrypted: Boolean, baseName: String?): String {
        val suffix = if (encrypted) ".zip.enc" else ".zip"
        val time = stamp.format(java.time.Instant.ofEpochMilli(at))
        if (baseName == null) return "garvimex-full-$time$suffix"
        val base = metadata(baseName)
        require(base != null && base.full && base.encrypted == encrypted && baseName.startsWith("garvimex-"))
        return "garvimex-inc-$time-from-${stamp.format(java.time.Instant.ofEpochMilli(base.at))}$suffix"
    }

    /** Null for any name that is not a backup, including a delta with a legacy prefix. */
    fun metadata(name: String, bytes: Long = 0): RemoteBackup? {
        val match = pattern.matchEntire(name) ?: return null
        val (prefix, kind, time, base, encrypted) = match.destructured
        val full = kind == "full"
        if (full != base.isEmpty() || (!full && prefix != "garvimex")) return null
        val at = parse(time) ?: return null
        if (!full && parse(base) == null) return null
        return RemoteBackup(name, at, bytes, encrypted.isNotEmpty(), full, if (full) null else "garvimex-full-$base.zip$encrypted")
    }

    private fun parse(text: String): Long? = runCatching {
        LocalDateTime.of(
            text.substring(0, 4).toInt(), text.substring(4, 6).toInt(), text.substring(6, 8).toInt(),
            text.substring(9, 11).toInt(), text.substring(11, 13).toInt(), text.substring(13, 15).toInt(),
            text.substring(15, 18).toInt() * 1_000_000,
        ).toInstant(ZoneOffset.UTC).toEpochMilli()
    }.getOrNull()
}
