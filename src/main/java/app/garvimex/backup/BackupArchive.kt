/*
 * Builds, packs and checks a zip backup of the capture database plus a whitelisted set of
 * voiceprint-feature, prompt, skill and preference files. create copies each permitted item into a
 * staging directory (the database through snapshot, so it lands as one self-contained file), then
 * pack zips that tree in path order and appends a manifest.json recording each file's size and
 * SHA-256. On the restore side, verify runs extract, which unpacks only permitted, unique entries
 * under size caps, then verifyContent, which matches the manifest against the files on disk and
 * runs SQLite's integrity check. allowed is the whitelist consulted at every stage, and any
 * failure in extract or verifyContent deletes staging and surfaces as BackupFailure.
 * logicalSnapshot separately rebuilds a database by re-running its schema and copying rows.
 */
package app.garvimex.backup

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import android.util.Log
import android.util.Xml
import app.garvimex.data.CaptureDatabase
import app.garvimex.prompts.LocalPromptTemplates
import app.garvimex.skills.SkillFiles
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object BackupArchive {
    const val DATABASE = "databases/capture.db"
    const val FEATURES = "databases/capture.db.voiceprint-features/"
    const val PROMPTS = "files/prompts/"
    const val SKILLS = "files/skills/"
    val safePrefs = setOf(
        "capture.xml",
        "transcribe.xml",
        "digest.xml",
        "diary.xml",
        "push.xml",
        "inputs.xml",
    )

    /**
     * Whitelist of archive-relative paths; each regex must match the whole remainder, so extra
     * segments or other characters are rejected. For example
     * "files/skills/mine/my_notes/skill.json" passes, while "files/skills/mine/notes/skill.json"
     * (no my_ prefix) and "files/skills/prompts/Summary.md" (uppercase) fail. Prompt files pass
     * only when their name is a known template id plus ".md", and a feature file name must be
     * exactly 64 lowercase hex characters.
     */
    fun allowed(path: String): Boolean = when {
        path == DATABASE -> true
        path.startsWith(SKILLS) -> {
            val s = path.removePrefix(SKILLS)
            s == "overrides.json" ||
                s.matches(Regex("prompts/[a-z0-9_]+\\.md")) ||
                s.matches(Regex("mine/my_[a-z0-9_]+/(skill\\.json|prompt\\.md|default\\.md)"))
        }
        path.startsWith(PROMPTS) -> LocalPromptTemplates
            .ids
            .map { "$it.md" }
            .contains(path.removePrefix(PROMPTS))
        path.startsWith(FEATURES) -> path.removePrefix(FEATURES).matches(Regex("[a-f0-9]{64}"))
        path.startsWith("shared_prefs/") -> path.removePrefix("shared_prefs/") in safePrefs
        else -> false
    }

    /**
     * Streams the file in 64 KiB chunks rather than loading it whole; "%02x" keeps leading zeros,
     * so byte 0x0a becomes "0a" and the result is always 64 hex characters.
     */
    fun sha(file: File): String {
        FileInputStream(file).use {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) {
                    break
                } else {
                    digest.update(buffer, 0, read)
                }
            }
            val hash = digest.digest()
            return hash.joinToString("") { "%02x".format(it) }
        }
    }

    fun snapshot(database: CaptureDatabase, destination: File) {
        // copyTo below does not overwrite, and the cleanup in the catch must only ever delete a
        // file this call created.
        check(!destination.exists())
        val writable = database.openHelper.writableDatabase
        // A non-exclusive transaction on Android begins IMMEDIATE, taking the write lock, so no
        // other connection can commit while the main file and its -wal are copied and the two stay
        // consistent.
        writable.beginTransactionNonExclusive()
        try {
            val source = File(requireNotNull(writable.path))
            source.copyTo(destination)
            val sourceWal = File("${source.path}-wal")
            if (sourceWal.isFile) sourceWal.copyTo(File("${destination.path}-wal"))
        } finally {
            writable.endTransaction()
        }
        try {
            SQLiteDatabase
                .openDatabase(destination.path, null, SQLiteDatabase.OPEN_READWRITE)
                .use { archive ->
                    archive.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor ->
                        check(cursor.moveToFirst() && cursor.getInt(0) == 0)
                    }
                    // Switching the copy out of WAL mode leaves it readable as a single file;
                    // SQLite reports the new mode, which must read "delete".
                    archive.rawQuery("PRAGMA journal_mode=DELETE", null).use { cursor ->
                        check(cursor.moveToFirst() && cursor.getString(0).equals("delete", true))
                    }
                }
        } catch (error: Exception) {
            // A half-converted copy is removed so a later call does not trip the existence check
            // above.
            destination.delete()
            throw error
        } finally {
            // Runs on success too, because opening the copy may leave -shm or -journal files
            // beside it that must not be staged.
            listOf("-wal", "-shm", "-journal").forEach { File("${destination.path}$it").delete() }
        }
    }

    /**
     * Source stays inside a transaction for the whole copy so every table is read from the same
     * state; target commits only if every statement succeeds.
     */
    internal fun logicalSnapshot(path: String, destination: File) {
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use { source ->
            source.beginTransactionNonExclusive()
            try {
                SQLiteDatabase.openOrCreateDatabase(destination, null).use { target ->
                    target.beginTransaction()
                    try {
                        // Android creates android_metadata when it opens the target, and the
                        // source's schema lists that table too, so it is dropped first to avoid a
                        // duplicate CREATE.
                        target.execSQL("DROP TABLE IF EXISTS android_metadata")
                        val objects = mutableListOf<Triple<String, String, String>>()
                        // Sorting tables first means each table exists and is filled before its
                        // indexes, triggers and views are created, so indexes are built once and
                        // triggers do not fire during the copy.
                        source.rawQuery(
                            "SELECT type,name,sql FROM sqlite_master " +
                                "WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' " +
                                "ORDER BY type='table' DESC",
                            null,
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                objects += Triple(
                                    cursor.getString(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                )
                            }
                        }
                        // Virtual tables are copied with rowid so their ids survive; their shadow
                        // tables, named with the suffixes below, are filled through the virtual
                        // table instead.
                        val virtualTables = objects
                            .filter { it.first == "table" && it.third.startsWith("CREATE VIRTUAL TABLE", true) }
                            .map { it.second }
                            .toSet()
                        // Shadow tables are created together with their virtual table, so they are skipped here.
                        val shadowSuffixes = listOf("content", "segments", "segdir", "docsize", "stat")
                        val shadows = virtualTables.flatMap { name ->
                            shadowSuffixes.map { "${name}_$it" }
                        }.toSet()
                        objects.filter { it.first == "table" && it.second !in shadows }.forEach { item ->
                            val name = item.second
                            target.execSQL(item.third)
                            copyTable(source, target, name, name in virtualTables)
                        }
                        objects.filter { it.first != "table" }.forEach {
                            target.execSQL(it.third)
                        }
                        // sqlite_sequence is excluded by the sqlite_% filter; inserting rows into
                        // AUTOINCREMENT tables has already filled it, so its rows are cleared and
                        // replaced with the source's counters.
                        source.rawQuery(
                            "SELECT name FROM sqlite_master WHERE name='sqlite_sequence'",
                            null,
                        ).use { cursor ->
                            if (cursor.moveToFirst()) {
                                target.execSQL("DELETE FROM sqlite_sequence")
                                copyTable(source, target, "sqlite_sequence")
                            }
                        }
                        // Copies user_version, which verifyContent later compares with the
                        // manifest.
                        target.version = source.version
                        target.setTransactionSuccessful()
                    } finally {
                        target.endTransaction()
                    }
                }
            } finally {
                source.endTransaction()
            }
        }
    }

    /**
     * Copies every row of one table, binding each value with its own storage class so integers,
     * floats, blobs and NULLs are not converted to text.
     */
    private fun copyTable(
        source: SQLiteDatabase,
        target: SQLiteDatabase,
        name: String,
        includeRowId: Boolean = false,
    ) {
        // Doubles embedded quotes, so a name like a"b becomes "a""b".
        val quotedName = "\"${name.replace("\"", "\"\"")}\""
        val cursor = source.rawQuery(
            "SELECT ${if (includeRowId) "rowid," else ""}* FROM $quotedName",
            null,
        )
        cursor.use {
            // With rowid selected, the cursor's column names (rowid first) form an explicit column
            // list; otherwise values are inserted positionally and rely on the target having the
            // same column order as the source.
            val explicitRowId = if (includeRowId) {
                cursor.columnNames.joinToString(",", "(", ")") { column -> "\"$column\"" }
            } else {
                ""
            }
            val values = List(cursor.columnCount) { "?" }.joinToString()
            target.compileStatement("INSERT INTO $quotedName$explicitRowId VALUES ($values)").use { statement ->
                while (cursor.moveToNext()) {
                    statement.clearBindings()
                    // Cursor indexes start at 0 while statement parameters start at 1.
                    repeat(cursor.columnCount) { index ->
                        when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_NULL -> statement.bindNull(index + 1)
                            Cursor.FIELD_TYPE_INTEGER -> statement.bindLong(index + 1, cursor.getLong(index))
                            Cursor.FIELD_TYPE_FLOAT -> statement.bindDouble(index + 1, cursor.getDouble(index))
                            Cursor.FIELD_TYPE_BLOB -> statement.bindBlob(index + 1, cursor.getBlob(index))
                            else -> statement.bindString(index + 1, cursor.getString(index))
                        }
                    }
                    statement.executeInsert()
                }
            }
        }
    }

    /**
     * Fills staging and writes zip; staging must not already contain the database file, since
     * snapshot refuses an existing destination.
     */
    fun create(
        context: Context,
        database: CaptureDatabase,
        staging: File,
        zip: File,
        at: Long,
    ) {
        val backupDatabase = File(staging, DATABASE)
        backupDatabase.parentFile!!.mkdirs()
        snapshot(database, backupDatabase)
        val data = File(context.applicationInfo.dataDir)
        val featuresRoot = File(data, FEATURES)
        // listFiles returns null when the features directory is missing, which yields an empty
        // list.
        val featureFiles = featuresRoot.listFiles()
            ?.filter { allowed("$FEATURES${it.name}") && it.isFile }
            ?.toList()
            .orEmpty()
        featureFiles.forEach { feature ->
            val target = File(staging, "$FEATURES${feature.name}")
            target.parentFile!!.mkdirs()
            feature.copyTo(target)
        }
        synchronized(LocalPromptTemplates.fileLock) {
            LocalPromptTemplates.ids.forEach { id ->
                val file = AtomicFile(File(context.filesDir, "prompts/$id.md"))
                // Templates with neither a base file nor a .bak are skipped; when only the backup
                // exists, AtomicFile.openRead reads from it.
                if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return@forEach
                file.openRead().use { source ->
                    val target = File(staging, "$PROMPTS$id.md")
                    target.parentFile!!.mkdirs()
                    target.outputStream().use(source::copyTo)
                }
            }
        }
        synchronized(SkillFiles.fileLock) {
            val skillRoot = File(data, SKILLS)
            // Mapping ".bak" names to their base names and collecting into a set turns a file and
            // its backup into one entry; AtomicFile then picks whichever copy is valid.
            skillRoot.walkTopDown()
                .filter { it.isFile }
                .map { it.relativeTo(skillRoot).invariantSeparatorsPath.removeSuffix(".bak") }
                .filter { allowed("$SKILLS$it") }
                .toSet()
                .forEach { relative ->
                    AtomicFile(File(skillRoot, relative)).openRead().use { source ->
                        val target = File(staging, "$SKILLS$relative")
                        target.parentFile!!.mkdirs()
                        target.outputStream().use(source::copyTo)
                    }
                }
        }
        safePrefs.forEach { name ->
            val preferences = context.getSharedPreferences(name.removeSuffix(".xml"), Context.MODE_PRIVATE)
            // commit() on an empty edit blocks until earlier apply() writes have reached disk, so
            // the XML copied next is current.
            check(preferences.edit().commit())
            // transcribe.xml is never copied raw; only its hotwords value is written out.
            if (name == "transcribe.xml") {
                writeHotwords(context, File(staging, "shared_prefs/$name"))
                return@forEach
            }
            val source = File(data, "shared_prefs/$name")
            if (source.isFile) {
                val target = File(staging, "shared_prefs/$name")
                target.parentFile!!.mkdirs()
                source.copyTo(target)
            }
        }
        val version = context
            .packageManager
            .getPackageInfo(context.packageName, 0)
            .versionName
            .orEmpty()
        // The database version is read from the live database, not from the snapshot.
        pack(
            staging = staging,
            zip = zip,
            at = at,
            appVersion = version,
            databaseVersion = database.openHelper.writableDatabase.version,
        )
    }

    /**
     * Writes an XML file in the shared-preferences layout holding a single string named hotwords,
     * defaulting to "[]" when the key is unset; the serializer escapes the JSON text.
     */
    internal fun writeHotwords(context: Context, target: File) {
        val json = context
            .getSharedPreferences("transcribe", Context.MODE_PRIVATE)
            .getString("hotwords", "[]")!!
        target.parentFile!!.mkdirs()
        target.outputStream().use { output ->
            Xml.newSerializer().apply {
                setOutput(output, "UTF-8")
                startDocument("UTF-8", true)
                startTag(null, "map")
                startTag(null, "string")
                attribute(null, "name", "hotwords")
                text(json)
                endTag(null, "string")
                endTag(null, "map")
                endDocument()
            }
        }
    }

    /**
     * Files are zipped in sorted path order, so the same staging tree yields the same entry order;
     * manifest.json is written last and does not list itself.
     */
    fun pack(
        staging: File,
        zip: File,
        at: Long,
        appVersion: String,
        databaseVersion: Int,
    ) {
        val files = JSONArray()
        ZipOutputStream(zip.outputStream().buffered()).use { output ->
            staging
                .walkTopDown()
                .filter { it.isFile }
                .sortedBy { it.path }
                .forEach { file ->
                    val path = file.relativeTo(staging).invariantSeparatorsPath
                    // Any staged file outside the whitelist aborts packing instead of being
                    // archived.
                    require(allowed(path))
                    files.put(
                        JSONObject()
                            .put("path", path)
                            .put("size", file.length())
                            .put("sha256", sha(file)),
                    )
                    output.putNextEntry(ZipEntry(path))
                    file.inputStream().use { it.copyTo(output) }
                    output.closeEntry()
                }
            val manifest = JSONObject()
                .put("format", 1)
                .put("createdAt", at)
                .put("appVersion", appVersion)
                .put("databaseVersion", databaseVersion)
                .put("files", files)
            output.putNextEntry(ZipEntry("manifest.json"))
            output.write(manifest.toString().toByteArray())
            output.closeEntry()
        }
    }

    /**
     * staging must not exist yet; extract creates it.
     */
    fun verify(zip: File, staging: File, expectedVersion: Int) {
        extract(zip, staging)
        verifyContent(staging, expectedVersion)
    }

    internal fun extract(
        zip: File,
        staging: File,
        incremental: Boolean = false,
    ) {
        // This check sits outside the try, so an existing staging directory fails with a plain
        // IllegalArgumentException and is left untouched.
        require(staging.mkdirs())
        try {
            var total = 0L
            ZipInputStream(zip.inputStream().buffered()).use { input ->
                val seen = mutableSetOf<String>()
                while (true) {
                    val entry = input.nextEntry ?: break
                    val path = entry.name
                    // Rejects directory entries, unknown names and repeated names; database.pages
                    // is accepted only when incremental is set.
                    require(
                        !entry.isDirectory &&
                            (
                                path == "manifest.json" ||
                                    allowed(path) ||
                                    (incremental && path == "database.pages")
                                ) &&
                            seen.add(path),
                    )
                    val target = File(staging, path)
                    target.parentFile!!.mkdirs()
                    var written = 0L
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            } else {
                                written += read
                                total += read
                                // Caps the decompressed total at 2147483648 bytes (2 GiB) across
                                // all entries and manifest.json at 4 MiB; the check runs before
                                // each write, so the chunk that crosses a limit is never written.
                                require(
                                    total <= 2147483648L &&
                                        (path != "manifest.json" || written <= 4L * 1024 * 1024),
                                )
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            Log.w("GarvimexBackup", "校验失败: ${error.javaClass.simpleName}: ${error.message} @ ${error.stackTrace.firstOrNull { it.className.startsWith("app.garvimex") }}")
            staging.deleteRecursively()
            // Removes partial output and passes a BackupFailure through unchanged; any other
            // exception is replaced by a generic BackupFailure.
            throw error as? BackupFailure ?: BackupFailure("备份校验失败，未恢复数据")
        }
    }

    /**
     * Checks the extracted tree against the manifest and the database itself; on failure it
     * deletes staging exactly as extract does.
     */
    internal fun verifyContent(staging: File, expectedVersion: Int) {
        try {
            val actual = staging
                .walkTopDown()
                .filter { it.isFile }
                .map { it.relativeTo(staging).invariantSeparatorsPath }
                .toSet()
            val manifest = JSONObject(File(staging, "manifest.json").readText())
            val backupVersion = manifest.getInt("databaseVersion")
            require(manifest.getInt("format") == 1)
            // The newer-than-app case is tested first so it gets its own message; the range check
            // then rejects versions of 0 or below.
            if (backupVersion > expectedVersion) {
                throw BackupFailure("备份数据库版本比 App 新，请先升级 App")
            }
            require(backupVersion in 1..expectedVersion)
            val entries = manifest.getJSONArray("files")
            val manifestPaths = mutableSetOf<String>()
            for (index in 0 until entries.length()) {
                val item = entries.getJSONObject(index)
                val path = item.getString("path")
                // Every listed path must be permitted, listed once, present, and match its
                // recorded size and hash.
                require(allowed(path) && manifestPaths.add(path))
                val file = File(staging, path)
                require(
                    file.isFile &&
                        file.length() == item.getLong("size") &&
                        sha(file) == item.getString("sha256"),
                )
            }
            // The set comparison means staging holds exactly the listed files plus manifest.json,
            // nothing missing and nothing extra.
            require(
                DATABASE in manifestPaths &&
                    manifestPaths + "manifest.json" == actual,
            )
            SQLiteDatabase.openDatabase(
                File(staging, DATABASE).path,
                null,
                SQLiteDatabase.OPEN_READWRITE,
            ).use { database ->
                require(database.version == backupVersion)
                // integrity_check returns a single "ok" row for a sound database; otherwise up to
                // five of its messages are logged before failing.
                database.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                    val result = buildList {
                        while (cursor.moveToNext()) add(cursor.getString(0))
                    }
                    if (result != listOf("ok")) {
                        Log.w(
                            "GarvimexBackup",
                            "完整性检查: ${result.take(5)}",
                        )
                    }
                    require(result == listOf("ok"))
                }
            }
        } catch (error: Exception) {
            Log.w("GarvimexBackup", "校验失败: ${error.javaClass.simpleName}: ${error.message} @ ${error.stackTrace.firstOrNull { it.className.startsWith("app.garvimex") }}")
            staging.deleteRecursively()
            throw error as? BackupFailure ?: BackupFailure("备份校验失败，未恢复数据")
        }
    }
}
