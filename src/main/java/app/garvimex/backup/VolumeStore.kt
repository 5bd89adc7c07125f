/*
 * Contract for a backup storage backend that puts, reads, copies, deletes and checks files by
 * relative path.
 */
package app.garvimex.backup

import java.io.File

interface VolumeStore {
    /**
     * Defaults to an empty list, so stores without listing report no files.
     */
    fun files(directory: String): List<VolumeFile> = emptyList()

    @Throws(BackupFailure::class)
    fun put(path: String, source: File)

    @Throws(BackupFailure::class)
    fun read(path: String, target: File): Boolean

    @Throws(BackupFailure::class)
    fun copy(from: String, to: String)

    @Throws(BackupFailure::class)
    fun delete(path: String)

    @Throws(BackupFailure::class)
    fun exists(path: String): Boolean

    @Throws(BackupFailure::class)
    fun legacy(): List<String>
}
