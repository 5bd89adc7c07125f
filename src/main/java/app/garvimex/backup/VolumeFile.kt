/*
 * One stored file entry: relative path, size in bytes and modification time.
 */
package app.garvimex.backup

data class VolumeFile(val path: String, val bytes: Long, val modifiedAt: Long)
