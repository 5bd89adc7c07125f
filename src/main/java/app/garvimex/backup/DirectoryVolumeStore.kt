/*
 * Stores backup volumes as plain files under root, accepting only paths that pass volumePath or
 * bare metadata names.
 */
package app.garvimex.backup

import java.io.File

class DirectoryVolumeStore(private val root: File) : VolumeStore {
    private fun file(path: String): File {
        require(volumePath(path) || (!path.contains('/') && BackupNames.metadata(path) != null))
        return File(root, path)
    }

    /**
     * Returns false, copying nothing, when the file is absent.
     */
    override fun read(path: String, target: File): Boolean =
        file(path).takeIf { it.isFile }?.also { it.copyTo(target, overwrite = true) } != null

    override fun exists(path: String): Boolean = file(path).isFile

    override fun put(path: String, source: File) {
        val final = file(path)
        final.parentFile!!.mkdirs()
        // Copies to a .part sibling and then renames it, so the final name only appears after a
        // full copy; finally removes any leftover staging file.
        val staging = File("${final.path}.part")
        try {
            source.copyTo(staging, overwrite = true)
            check(staging.renameTo(final))
        } finally {
            staging.delete()
        }
    }

    override fun delete(path: String) {
        val item = file(path)
        // Deleting a missing file is a no-op.
        if (item.exists()) check(item.delete())
    }

    override fun copy(from: String, to: String) = put(to, file(from))
    override fun legacy(): List<String> = root.listFiles().orEmpty()
        .filter { it.isFile && BackupNames.metadata(it.name) != null }.map { it.name }

    override fun files(directory: String): List<VolumeFile> {
        // Only these two folders are listed, and entries failing volumePath are skipped.
        require(directory == "history" || directory == "objects")
        return File(root, directory).listFiles().orEmpty()
            .filter { it.isFile && volumePath("$directory/${it.name}") }
            .map { VolumeFile("$directory/${it.name}", it.length(), it.lastModified()) }
    }
}
