/*
 * Rebuilds a new file from an old file and a bsdiff-style patch, streaming the result to disk
 * while hashing it. apply parses the header, then opens bounded BZip2 readers over the control,
 * diff and extra regions through compressed. It then reads control triples of diff length, extra
 * length and old-file seek. For each triple it adds diff bytes to old bytes at the running old
 * position, copies extra bytes unchanged, and then moves the old position. readLong and
 * decodeNumber turn 8-byte fields into signed values, and fully makes every read exact.
 */
package app.garvimex.update

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.DigestOutputStream
import java.security.MessageDigest
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Applies a BSDIFF40 patch to [old], writes the result to [output] and returns the
 * SHA-256 hex digest of the written data. The control, diff and extra blocks are raw
 * BZip2 streams; the old file is read through random access. The output file is
 * deleted when patching fails.
 */
object Bspatch {
    fun apply(old: File, patch: File, output: File, expectedSize: Long): String {
        // Any exception, including a failed require or an addExact overflow, deletes the partially
        // written output before it is rethrown.
        try {
            val header = ByteArray(32)
            RandomAccessFile(patch, "r").use { it.readFully(header) }
            // Bytes 0-7 hold the magic, and bytes 8, 16 and 24 hold the control length, the diff
            // length and the output size.
            require(String(header, 0, 8, Charsets.US_ASCII) == "BSDIFF40")
            val controlRaw = decodeNumber(header, 8)
            val control = controlRaw
            val diffRaw = decodeNumber(header, 16)
            val diff = diffRaw
            val target = decodeNumber(header, 24)
            // Both compressed lengths must be positive, and the declared size must equal the
            // caller's expected size, so a mismatched target fails before the output is opened.
            require(control > 0 && diff > 0 && target == expectedSize && target >= 0)
            // addExact makes oversized lengths throw instead of wrapping; the extra block starts
            // right after the diff block and runs to the end of the patch.
            val diffStart = Math.addExact(32L, control)
            val extraStart = Math.addExact(diffStart, diff)
            // This leaves at least one byte for the extra block.
            require(extraStart < patch.length())
            val digest = MessageDigest.getInstance("SHA-256")
            compressed(patch, 32L, control).use { controlStream ->
                compressed(patch, diffStart, diff).use { diffStream ->
                    compressed(patch, extraStart, patch.length() - extraStart).use { extraStream ->
                        RandomAccessFile(old, "r").use { oldStream ->
                            FileOutputStream(output).use { fileOut ->
                                val digestOut = DigestOutputStream(fileOut, digest)
                                val outputBuffer = ByteArray(64 * 1024)
                                val oldBuffer = ByteArray(64 * 1024)
                                val numberBuffer = ByteArray(8)
                                var oldPosition = 0L; var newPosition = 0L; var steps = 0L
                                while (newPosition < target) {
                                    // A triple whose diff and extra lengths are both zero does not
                                    // advance newPosition, so the step counter caps the loop at
                                    // target + 1 iterations.
                                    steps++
                                    require(steps <= target + 1)
                                    val diffBytes = readLong(controlStream, numberBuffer)
                                    val extraBytes = readLong(controlStream, numberBuffer)
                                    val seek = readLong(controlStream, numberBuffer)
                                    require(diffBytes >= 0 && extraBytes >= 0)
                                    // These bounds keep newPosition from passing target, so the
                                    // loop ends exactly at target.
                                    require(diffBytes <= target - newPosition && extraBytes <= target - newPosition - diffBytes)
                                    var remaining = diffBytes
                                    while (remaining > 0) {
                                        val chunk = minOf(remaining, outputBuffer.size.toLong()).toInt()
                                        fully(diffStream, outputBuffer, chunk)
                                        // Old bytes exist only in [0, old length), and any part of
                                        // the chunk outside that range keeps its raw diff bytes.
                                        // For example, oldPosition -3, chunk 10 and old length 100
                                        // give oldStart 0, oldEnd 7, destination 3 and 7 added
                                        // bytes.
                                        val oldStart = Math.max(0L, oldPosition)
                                        val oldEnd = Math.min(oldStream.length(), Math.addExact(oldPosition, chunk.toLong()))
                                        if (oldEnd > oldStart) {
                                            val destination = (oldStart - oldPosition).toInt()
                                            val available = (oldEnd - oldStart).toInt()
                                            oldStream.seek(oldStart)
                                            oldStream.readFully(oldBuffer, 0, available)
                                            for (index in 0 until available) {
                                                // Addition wraps modulo 256: 0xF0 plus 0x20 stores
                                                // 0x10.
                                                outputBuffer[destination + index] = (outputBuffer[destination + index] + oldBuffer[index]).toByte()
                                            }
                                        }
                                        digestOut.write(outputBuffer, 0, chunk)
                                        oldPosition = Math.addExact(oldPosition, chunk.toLong())
                                        newPosition += chunk
                                        remaining -= chunk
                                    }
                                    remaining = extraBytes
                                    while (remaining > 0) {
                                        val chunk = minOf(remaining, outputBuffer.size.toLong()).toInt()
                                        fully(extraStream, outputBuffer, chunk)
                                        digestOut.write(outputBuffer, 0, chunk)
                                        newPosition += chunk
                                        remaining -= chunk
                                    }
                                    // seek may be negative, so oldPosition can drop below zero or
                                    // pass the end of the old file; the diff step clips to the
                                    // file in either case.
                                    oldPosition = Math.addExact(oldPosition, seek)
                                }
                                // Every block must be fully consumed, so leftover data in any of
                                // them rejects the patch.
                                require(controlStream.read() == -1 && diffStream.read() == -1 && extraStream.read() == -1)
                                // The output is flushed and synced to storage before the digest of
                                // exactly the written bytes is returned.
                                digestOut.flush(); fileOut.fd.sync()
                                return digest.digest().hex()
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) { output.delete(); throw error }
    }

    private fun readLong(stream: InputStream, buffer: ByteArray): Long { fully(stream, buffer, 8); return decodeNumber(buffer, 0) }
    /**
     * The encoding is sign-magnitude little-endian: bytes 0-6 and the low 7 bits of byte 7 form
     * the magnitude, and the top bit of byte 7 is the sign. For example, 05 00 00 00 00 00 00 80
     * decodes to -5.
     */
    private fun decodeNumber(bytes: ByteArray, offset: Int): Long { var value = (bytes[offset + 7].toLong() and 0x7F); for (index in 6 downTo 0) value = value shl 8 or (bytes[offset + index].toLong() and 0xFF); return if (bytes[offset + 7].toInt() and 0x80 != 0) -value else value }
    /**
     * Any read of zero or fewer bytes before count is reached throws, so callers get exactly count
     * bytes or an exception.
     */
    private fun fully(stream: InputStream, buffer: ByteArray, count: Int) { var offset = 0; while (offset < count) { val read = stream.read(buffer, offset, count - offset); if (read <= 0) throw EOFException("patch_truncated"); offset += read } }
    private fun compressed(file: File, offset: Long, size: Long): InputStream {
        // Limits reads to size bytes starting at offset, so the decompressor cannot run into the
        // next block; closing it closes the file.
        val raw = object : InputStream() {
            val source = RandomAccessFile(file, "r").also { it.seek(offset) }
            var remaining = size
            override fun read(): Int { if (remaining == 0L) return -1; val value = source.read(); if (value >= 0) remaining--; return value }
            override fun read(b: ByteArray, off: Int, len: Int): Int { if (len == 0) return 0; if (remaining == 0L) return -1; val read = source.read(b, off, minOf(remaining, len.toLong()).toInt()); if (read > 0) remaining -= read; return read }
            override fun close() = source.close()
        }
        val buffered = BufferedInputStream(raw, 64 * 1024)
        // The BZip2 constructor reads the stream header, so a malformed block throws here, and the
        // buffered stream is closed first so its file does not stay open.
        return try { BZip2CompressorInputStream(buffered) } catch (error: Exception) { buffered.close(); throw error }
    }
}
