package app.garvimex.digest

import android.content.SharedPreferences
import app.garvimex.data.MemoryDao
import app.garvimex.data.PendingDigest
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.security.MessageDigest

class DigestRunner(
    private val dao: MemoryDao,
    private val settings: AndroidDigestSettings,
    private val prefs: SharedPreferences,
) {
    private val gate = kotlinx.coroutines.sync.Mutex()

    internal suspend fun withIdle(block: suspend () -> Unit) {
        gate.withLock {
            // Mutex is not reentrant, so calling withIdle from inside block suspends forever.
            block()
        }
    }

    /**
     * Yields 64 lowercase hex characters, two per digest byte.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun identity(lines: List<TranscriptLineEntity>): String =
        BATCH_PREFIX + hash(JSONArray(lines.map { it.toString() }).toString())

    private fun matches(row: PendingDigest, lines: List<TranscriptLineEntity>, primary: LlmPreset): Boolean {
        if (row.id.startsWith(BATCH_PREFIX)) {
            return row.id == identity(lines)
        }
        // Ids without the batch prefix were hashed from a preset plus the lines.
        return (settings.presets + primary).distinct().any { preset ->
            row.id == hash("$preset" + JSONArray(lines.map { it.toString() }))
        }
    }

    private suspend fun cached(lines: List<TranscriptLineEntity>, primary: LlmPreset): PendingDigest? {
        dao.pendingDigest(identity(lines))?.let { return it }
        // Fallback scan: the stored id list must equal the batch's line ids in the same order
        // before any hash is compared.
        return dao.pendingDigests().firstOrNull { digest ->
            digest.ids() == lines.map { it.id } && matches(digest, lines, primary)
        }
    }

    private fun clearInFlight() {
        val cleared =
            prefs.edit()
                .remove("inflight")
                .remove("inflight-lines")
                .commit()
        // A failed synchronous commit throws IllegalStateException instead of leaving the
        // in-flight keys behind.
        check(cleared)
    }

    private companion object {
        const val BATCH_PREFIX = "batch-v2:"
    }
}
