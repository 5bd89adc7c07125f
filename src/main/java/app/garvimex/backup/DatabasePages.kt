/*
 * Builds and replays page-level patches between two SQLite databases. diff writes each changed or
 * appended page of today to patch in ascending order and returns their numbers. apply copies base,
 * resizes the copy, overwrites those pages and checks its hash, reading the page list and sizes
 * from a JSONObject supplied by the caller.
 */
package app.garvimex.backup

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.json.JSONObject

object DatabasePages {
    data class Header(val pageSize: Int, val pages: Long, val version: Int, val autoVacuum: Int)

    fun header(file: File): Header = RandomAccessFile(file, "r").use { input ->
        val signature = ByteArray(16)
        input.readFully(signature)
        require(signature.contentEquals("SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)))
        /**
         * Big-endian page size at offset 16, where a stored value of 1 means 65536.
         */
        val size = input.readUnsignedShort().let { if (it == 1) 65536 else it }
        /**
         * The size must be a power of two and the file must hold whole pages: 4096 and 4095 gives
         * 0, and a 40960-byte file holds 10 pages.
         */
        require(size in 512..65536 && size and (size - 1) == 0 && file.length() % size == 0L)
        // Offset 60: user version; 52: largest root page (non-zero with auto-vacuum); 64: incremental-vacuum flag
        input.seek(60)
        val version = input.readInt()
        input.seek(52)
        val vacuum = input.readInt()
        input.seek(64)
        val incremental = input.readInt()
        /**
         * autoVacuum is 0 without a largest root page, 1 with one and no incremental flag, and 2
         * with both.
         */
        Header(size, file.length() / size, version, if (vacuum == 0) 0 else if (incremental == 0) 1 else 2)
    }

    fun diff(base: File, today: File, patch: File): List<Long> {
        val left = header(base)
        val right = header(today)
        require(left.pageSize == right.pageSize && left.autoVacuum == right.autoVacuum)
        val changed = mutableListOf<Long>()
        RandomAccessFile(base, "r").use { previous ->
            RandomAccessFile(today, "r").use { current ->
                patch.outputStream().buffered().use { out ->
                    val oldPage = ByteArray(right.pageSize)
                    val newPage = ByteArray(right.pageSize)
                    for (page in 0L until right.pages) {
                        current.readFully(newPage)
                        // base is read only while it still has pages, which keeps both files
                        // aligned; past its end oldPage is stale but never compared.
                        if (page < left.pages) previous.readFully(oldPage)
                        // Example: a base of 3 pages and a today of 5 with page 1 edited yields
                        // [1, 3, 4] and a patch of three pages.
                        if (page >= left.pages || !oldPage.contentEquals(newPage)) {
                            changed += page
                            out.write(newPage)
                        }
                    }
                }
            }
        }
        return changed
    }

    fun apply(base: File, patch: File, target: File, info: JSONObject) {
        val size = info.getInt("pageSize")
        val pages = info.getLong("totalPages")
        // The rebuilt database may not exceed 2 GiB
        require(size == header(base).pageSize && pages > 0 && pages <= 2147483648L / size)
        val changed = info.getJSONArray("changedPages")
        require(patch.length() == changed.length().toLong() * size)
        base.copyTo(target, overwrite = true)
        RandomAccessFile(target, "rw").use { output ->
            patch.inputStream().buffered().use { input ->
                output.setLength(pages * size)
                val page = ByteArray(size)
                val data = DataInputStream(input)
                var lastPage = -1L
                for (index in 0 until changed.length()) {
                    val number = changed.getLong(index)
                    // Numbers must rise strictly and stay below pages, so duplicate, unsorted or
                    // out-of-range entries are rejected.
                    require(number > lastPage && number < pages)
                    data.readFully(page)
                    output.seek(number * size)
                    output.write(page)
                    lastPage = number
                }
            }
        }
        // The rebuilt file must hash, via BackupArchive.sha, to the stored resultSha256.
        require(BackupArchive.sha(target) == info.getString("resultSha256"))
    }
}
