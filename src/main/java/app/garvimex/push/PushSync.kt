/*
 * Turns JSON into deterministic text and hashes strings: canonical recurses into objects with
 * sorted keys and arrays in order, so equal content gives equal text for sha256.
 */
package app.garvimex.push

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hashes the string's UTF-8 bytes, giving 64 lowercase hex characters.
 */
fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray()).joinToString("") { "%02x".format(it) }

/** Deterministic JSON: object keys sorted, no whitespace. */
fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().toList().sorted()
        .joinToString(",", "{", "}") { key -> "${JSONObject.quote(key)}:${canonical(value[key])}" }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value[it]) }
    JSONObject.NULL, null -> "null"
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
