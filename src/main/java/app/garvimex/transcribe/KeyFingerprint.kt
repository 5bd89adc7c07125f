package app.garvimex.transcribe

import java.security.MessageDigest

/** Returns the lowercase hex SHA-256 digest of [key]. */
fun keyFingerprint(key: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
