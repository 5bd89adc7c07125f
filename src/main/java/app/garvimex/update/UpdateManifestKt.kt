/*
 * Holds the user-facing update error texts and SHA-256 helpers. updateSha256 streams a file
 * through a 64 KiB buffer and returns lowercase hex, the same form in which manifest hashes are
 * stored.
 */
@file:JvmName("UpdateManifestKt")

package app.garvimex.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

const val UPDATE_NETWORK_ERROR = "连不上更新服务器，稍后再试"

const val UPDATE_INTEGRITY_ERROR = "下载的安装包不完整，稍后再试"

fun updateSha256(file: File): String = FileInputStream(file).use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    digest.digest().hex()
}

/**
 * Each byte becomes two lowercase hex digits; the byte -1 gives "ff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
