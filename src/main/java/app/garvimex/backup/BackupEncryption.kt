/*
 * Encrypts and decrypts a whole backup file with a passphrase. encrypt builds a random header, and
 * transform streams the file through the AES-GCM cipher that cipher sets up, writing the header
 * first. When decrypting, transform reads the header back from the file. decrypt tries each
 * candidate passphrase in turn, and prepare encrypts only when a passphrase is given.
 */
package app.garvimex.backup

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// 可选带口令加密：PBKDF2-SHA256(210k) 派生 AES-256-GCM。备份头为 "GARVIMEX-ENC-1\n" + 盐(16) + nonce(12)；
// 整个文件作为一段 GCM 流加密，整段头作为 AAD，口令错误或内容被改动都会被认证标签挡住
internal object BackupEncryption {
    private val magic = "GARVIMEX-ENC-1\n".toByteArray(Charsets.US_ASCII)
    private const val iterations = 210_000

    // 由口令与头中的盐派生密钥；头末 12 字节作 GCM nonce，整段头作 AAD
    private fun cipher(mode: Int, passphrase: String, header: ByteArray): Cipher {
        // The header is magic (15 bytes), salt (16) and nonce (12), 43 bytes in all. So the salt
        // is bytes 15 to 30 and the nonce is bytes 31 to 42.
        val salt = header.copyOfRange(magic.size, magic.size + 16)
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256)
        val keyBytes =
            try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                spec.clearPassword()
            }

        try {
            return Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    mode,
                    SecretKeySpec(keyBytes, "AES"),
                    GCMParameterSpec(128, header.copyOfRange(magic.size + 16, header.size)),
                )
                updateAAD(header)
            }
        } finally {
            // The derived key bytes are wiped after init, and also when init throws.
            keyBytes.fill(0)
        }
    }

    /** Checks whether the file starts with the encryption magic. */
    fun isEncrypted(source: File): Boolean = FileInputStream(source).use { input ->
        val header = ByteArray(magic.size)
        input.read(header) == magic.size && header.contentEquals(magic)
    }

    fun encrypt(source: File, target: File, passphrase: String) {
        val random = SecureRandom()
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val header = magic + salt + ByteArray(12).also { random.nextBytes(it) }
        transform(source, target, passphrase, header)
    }

    private fun transform(source: File, target: File, passphrase: String, encryptHeader: ByteArray? = null) {
        try {
            source.inputStream().buffered().use { input ->
                val header =
                    encryptHeader ?: ByteArray(magic.size + 28).also { value ->
                        DataInputStream(input).readFully(value)
                        if (!value.copyOfRange(0, magic.size).contentEquals(magic)) {
                            throw BackupFailure(human = "加密备份格式不支持或已损坏")
                        }
                    }
                val cipher = cipher(if (encryptHeader == null) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE, passphrase, header)
                target.outputStream().buffered().use { output ->
                    if (encryptHeader != null) output.write(header)
                    val buffer = ByteArray(65_536)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Input past the size cap aborts the run, and the catch below then deletes
                        // the partial target.
                        if (total > 2_147_483_648L) {
                            throw BackupFailure("备份文件过大")
                        }
                        // update may return null when it has no output yet. doFinal writes the
                        // rest and, when decrypting, checks the tag.
                        cipher.update(buffer, 0, read)?.let(output::write)
                    }
                    output.write(cipher.doFinal())
                }
            }
        } catch (error: Exception) {
            // Any failure removes the target. A tag mismatch, whether from a wrong passphrase or
            // altered data, becomes the wrong-passphrase failure that decrypt looks for.
            target.delete()
            if (error is AEADBadTagException) throw BackupFailure("口令不对")
            throw error
        }
    }

    // 依次尝试已保存的口令与用户输入的口令，口令不对时换下一个
    fun decrypt(source: File, target: File, stored: String?, supplied: String?) {
        // The stored passphrase is tried before the supplied one. Blanks and duplicates are
        // dropped, so the key derivation never runs twice for the same passphrase.
        val keys = listOfNotNull(stored, supplied).filter(String::isNotBlank).distinct()
        if (keys.isEmpty()) throw BackupFailure("这份备份加了密，请输入口令")
        for (key in keys) {
            try {
                transform(source, target, key)
                return
            } catch (error: BackupFailure) {
                // Only the wrong-passphrase failure moves on to the next candidate; format or size
                // failures stop at once.
                if (error.human != "口令不对") throw error
            }
        }
        throw BackupFailure("口令不对")
    }

    fun prepare(zip: File, passphrase: String?): File {
        if (passphrase == null) return zip
        // Writes the result beside the zip with ".enc" appended, so backup.zip becomes
        // backup.zip.enc. The zip itself is left in place.
        return File(zip.path + ".enc").also { encrypt(zip, it, passphrase) }
    }
}
