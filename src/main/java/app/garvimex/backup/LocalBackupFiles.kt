/*
 * Manages a user-chosen Storage Access Framework folder as a local backup target. select proves
 * the tree is writable with a probe file and remembers whether a persistable grant was taken;
 * later calls reach the tree through folder, which demands reauthorization once a remembered
 * long-lived grant has lapsed. Backups go to a ".part" draft, are written through output's
 * open-mode fallback, verified by a SHA-256 read-back, then renamed into place. volumes exposes
 * the same tree as a VolumeStore whose ".part" and ".previous" siblings allow recovery from an
 * interrupted replace. Most operations run inside access, which records the error and rethrows a
 * BackupFailure carrying one of the companion messages.
 */
package app.garvimex.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Every storage call goes through the constructor's function parameters, which default to
 * DocumentFile and ContentResolver calls; read alone uses the ContentResolver directly.
 */
class LocalBackupFiles(
  private val context: Context,
  private val resolveTree: (Uri) -> DocumentFile? = { DocumentFile.fromTreeUri(context, it) },
  private val persist: (Uri) -> Unit = { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) },
  private val persisted: (Uri) -> Boolean = { uri -> context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission } },
  private val openOutput: (Uri, String) -> OutputStream? = { target, mode -> context.contentResolver.openOutputStream(target, mode) },
  private val openInput: (Uri) -> InputStream? = { context.contentResolver.openInputStream(it) }
) {
  // Maps each tree selected in this process to whether a persistable grant was obtained (true) or
  // only a session grant (false); it lives in memory only, so after a restart no entry exists.
  private val selected = mutableMapOf<Uri, Boolean>()

  fun sessionOnly(uri: Uri): Boolean = selected[uri] == false

  // No entry or true means the grant must appear among persisted permissions with both read and
  // write; false (session-only) is reported Ok without checking.
  fun status(uri: Uri): LocalFolderAccess =
    if (selected[uri] != false && !persisted(uri)) LocalFolderAccess.NeedsReauthorize else LocalFolderAccess.Ok

  fun select(uri: Uri): String = access {
    val longLived = try {
      persist(uri)
      true
    } catch (error: SecurityException) {
      BackupDiagnostics.record(context, "persist", error)
      false
    }
    // The tree must resolve to a directory before anything is created in it.
    val folder = resolveTree(uri)?.takeIf { it.isDirectory } ?: throw BackupFailure(UNSUPPORTED)
    val probe = folder.createFile("application/octet-stream", "garvimex-probe-${UUID.randomUUID()}.tmp")
      ?: throw BackupFailure(UNSUPPORTED)
    // Write a small marker and read it back to prove the folder is really writable.
    try {
      output(probe.uri).use { it.write(byteArrayOf('R'.code.toByte(), 'S'.code.toByte())) }
      // check throws IllegalStateException on a mismatch or a null stream, which the catch below
      // turns into UNSUPPORTED.
      check(openInput(probe.uri)?.use { it.readBytes().contentEquals(byteArrayOf('R'.code.toByte(), 'S'.code.toByte())) } == true)
    } catch (error: Exception) {
      runCatching { probe.delete() }
      // SecurityException is rethrown so access maps it to REAUTHORIZE; a BackupFailure, such as
      // output's UNSUPPORTED, keeps its own message.
      if (error is SecurityException || error is BackupFailure) throw error
      BackupDiagnostics.record(context, "probe", error)
      throw BackupFailure(UNSUPPORTED)
    }
    if (!probe.delete()) throw BackupFailure(UNSUPPORTED)
    // The tree is only recorded after the probe was written, read back and deleted.
    selected[uri] = longLived
    // Returns the display name, or "Garvimex" when the provider reports none.
    folder.name ?: "Garvimex"
  }

  private fun folder(uri: Uri): DocumentFile = access {
    if (status(uri) == LocalFolderAccess.NeedsReauthorize) throw BackupFailure(REAUTHORIZE)
    resolveTree(uri)?.takeIf { it.isDirectory } ?: throw BackupFailure(UNSUPPORTED)
  }

  // Entries whose names BackupNames.metadata rejects are dropped; the rest are ordered newest
  // first, with name descending as the tie-break.
  fun list(uri: Uri): List<RemoteBackup> = access {
    folder(uri).listFiles()
      .filter { it.isFile }
      .mapNotNull { file -> BackupNames.metadata(file.name ?: "", file.length()) }
      .sortedWith(compareByDescending<RemoteBackup> { it.at }.thenByDescending { it.name })
  }

  fun source(tree: Uri, name: String): Uri = access {
    BackupNames.metadata(name) ?: throw BackupFailure("备份文件名无效")
    // The name is validated first, so a malformed name fails with its own message before the
    // folder is searched.
    folder(tree).findFile(name)?.takeIf { it.isFile }?.uri ?: throw BackupFailure(INACCESSIBLE)
  }

  fun write(tree: Uri, backup: GeneratedBackup): Unit = access {
    val draft = folder(tree).createFile("application/octet-stream", "${backup.name}.part") ?: throw BackupFailure(INACCESSIBLE)
    try {
      export(backup.file, draft.uri)
      // The name is read again after renaming, so a rename that reports success but leaves a
      // different name also fails and the draft is removed.
      if (!draft.renameTo(backup.name) || draft.name != backup.name) {
        throw BackupFailure("本机备份文件命名失败，请重新选择文件夹")
      }
    } catch (error: Exception) {
      draft.delete()
      throw error
    }
  }

  fun retain(tree: Uri, keep: Int): Int = access {
    val directory = folder(tree)
    // Only names starting with "garvimex-" are subject to retention.
    val backups = list(tree).filter { it.name.startsWith("garvimex-") }
    // Files outside the "garvimex-" filter are never deleted, but the returned count comes from a
    // fresh list and so includes them.
    val keepNames = BackupRetention.names(backups, keep)
    backups.filterNot { it.name in keepNames }.forEach { backup ->
      if (directory.findFile(backup.name)?.delete() != true) throw BackupFailure("本机旧备份清理失败，请检查文件夹权限")
    }
    list(tree).size
  }

  // Some providers reject certain open modes; fall back to the next mode only for such errors.
  private fun output(target: Uri): OutputStream {
    // Example: if openOutput throws IllegalArgumentException("Unsupported mode: wt"), the
    // lowercased message contains "mode" and "unsupported", so the lambda yields null and "w" is
    // tried next. A null stream also moves on; any other error is rethrown immediately.
    listOf("wt", "w", "rwt").forEach { mode ->
      try {
        openOutput(target, mode)
      } catch (error: Exception) {
        BackupDiagnostics.record(context, "open-$mode", error)
        val text = error.message.orEmpty().lowercase()
        val retry = error is FileNotFoundException || error is IllegalArgumentException || error is UnsupportedOperationException
        if (!retry || !text.contains("mode") ||
          listOf("unsupported", "not support", "invalid", "不支持").none(text::contains)
        ) throw error else null
      }?.let { return it }
    }
    // Reached only when all three modes gave null or a retryable mode error.
    throw BackupFailure(UNSUPPORTED)
  }

  fun export(file: File, target: Uri) {
    try {
      output(target).use { output -> file.inputStream().use { it.copyTo(output) } }
    } catch (error: Exception) {
      BackupDiagnostics.record(context, "export-write", error)
      // The original error becomes the cause, so a SecurityException during writing still turns
      // into REAUTHORIZE inside access.
      throw BackupFailure(if (error is BackupFailure) error.human else "本机备份写入失败，请检查目标位置和授权").initCause(error)
    }
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      openInput(target)?.use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val size = input.read(buffer)
          if (size < 0) break
          digest.update(buffer, 0, size)
        }
      } ?: throw IOException("read stream unavailable")
      // Formats the digest as two lowercase hex digits per byte for comparison with
      // BackupArchive.sha(file).
      val readback = digest.digest().joinToString("") { "%02x".format(it) }
      check(readback == BackupArchive.sha(file)) { "checksum mismatch" }
    } catch (error: Exception) {
      BackupDiagnostics.record(context, "export-readback", error)
      // Any read-back failure, including a mismatch, yields this fixed message without a cause.
      throw BackupFailure("备份已写入，但无法读回校验，请换一个位置重试")
    }
  }

  fun read(source: Uri, target: File) {
    context.contentResolver.openInputStream(source)?.use { input ->
      target.outputStream().use { output ->
        var total = 0L
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val size = input.read(buffer).takeIf { it >= 0 } ?: break
          total += size
          // 2L shl 30 is 2147483648 bytes; the limit is checked before each chunk is written, so
          // exactly that size is still accepted.
          if (total > 2L shl 30) throw BackupFailure("备份文件过大")
          output.write(buffer, 0, size)
        }
      }
    } ?: throw BackupFailure(INACCESSIBLE)
  }

  fun volumes(tree: Uri): VolumeStore = object : VolumeStore {
    private fun locate(path: String, create: Boolean = false): DocumentFile? = access {
      // Validation uses the path without ".part" or ".previous", so sibling files pass the same
      // check as the main path; a failed require ends up as INACCESSIBLE through access.
      val base = path.removeSuffix(".part").removeSuffix(".previous")
      require(volumePath(base) || (!base.contains('/') && BackupNames.metadata(base) != null))
      val parts = path.split('/')
      var directory = folder(tree)
      parts.dropLast(1).forEach { name ->
        directory = directory.findFile(name)
          ?: if (create) directory.createDirectory(name) ?: throw BackupFailure(INACCESSIBLE) else return@access null
        require(directory.isDirectory)
      }
      val name = parts.last()
      directory.findFile(name) ?: if (create) directory.createFile("application/octet-stream", name) else null
    }

    override fun read(path: String, target: File): Boolean = access {
      // The ".previous" copy is read when the main file is missing, as it is after a put
      // interrupted between its two renames. Because access is inline, return false leaves read
      // itself.
      val source = locate(path) ?: locate("$path.previous") ?: return false
      this@LocalBackupFiles.read(source.uri, target)
      true
    }

    override fun exists(path: String): Boolean = access {
      locate(path)?.isFile == true || locate("$path.previous")?.isFile == true
    }

    // Writes to a ".part" file first, keeps the old copy as ".previous" until the new one is in place.
    override fun put(path: String, source: File): Unit = access {
      val name = path.substringAfterLast('/')
      val previous = locate("$path.previous")
      // A missing main file with a surviving ".previous" means an earlier put stopped mid-swap, so
      // the old copy is restored before starting again.
      if (locate(path) == null && previous != null) check(previous.renameTo(name))
      locate("$path.part")?.let { check(it.delete()) }
      val draft = locate("$path.part", create = true) ?: throw BackupFailure(INACCESSIBLE)
      try {
        this@LocalBackupFiles.export(source, draft.uri)
        locate("$path.previous")?.let { check(it.delete()) }
        locate(path)?.let { check(it.renameTo("$name.previous")) }
        check(draft.renameTo(name) && draft.name == name)
        locate("$path.previous")?.let { check(it.delete()) }
      } catch (error: Exception) {
        // On failure the old copy is put back if the main name is empty, and the draft is deleted
        // only while it still carries the ".part" name.
        if (locate(path) == null) locate("$path.previous")?.renameTo(name)
        if (draft.name == "$name.part") draft.delete()
        throw error
      }
    }

    override fun delete(path: String): Unit = access {
      listOf(path, "$path.previous", "$path.part").forEach { locate(it)?.let { file -> check(file.delete()) } }
    }

    override fun copy(from: String, to: String): Unit = access {
      val temporary = File.createTempFile("volume-copy-", ".tmp", context.cacheDir)
      try {
        // check fails when neither the source nor its ".previous" exists; the temporary file in
        // cacheDir is deleted either way.
        check(read(from, temporary))
        put(to, temporary)
      } finally {
        temporary.delete()
      }
    }

    override fun legacy(): List<String> = list(tree).map { it.name }

    override fun files(directory: String): List<VolumeFile> = access {
      require(directory in setOf("history", "objects"))
      // Only the "history" and "objects" subfolders are listed; a missing one gives an empty list
      // rather than an error.
      val folder = folder(tree).findFile(directory) ?: return@access emptyList()
      check(folder.isDirectory)
      folder.listFiles()
        .filter { it.isFile && volumePath("$directory/${it.name}") }
        .map { VolumeFile("$directory/${it.name}", it.length(), it.lastModified()) }
    }
  }

  private inline fun <T> access(block: () -> T): T =
    try {
      block()
    } catch (error: Exception) {
      BackupDiagnostics.record(context, "access", error)
      throw when {
        // Checking the cause as well covers a BackupFailure from export that wraps a
        // SecurityException; nested access calls pass an inner BackupFailure through unchanged.
        error is SecurityException || error.cause is SecurityException -> BackupFailure(REAUTHORIZE)
        error is BackupFailure -> error
        else -> BackupFailure(INACCESSIBLE)
      }
    }

  companion object {
    const val UNSUPPORTED = "这个位置不能写入，请在 Download 里新建一个文件夹再选"
    const val REAUTHORIZE = "备份文件夹的授权已失效，请重新授权"
    const val INACCESSIBLE = "本机文件夹无法访问，请重新选择"
  }
}
