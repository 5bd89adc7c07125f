/*
 * Keeps one cloud and one local BackupReadSnapshot for each BackupRepository, and returns the same
 * snapshot while its key stays the same. A new account and configured pair, or a new folder,
 * replaces the snapshot with an empty one, so reads made under the old key are dropped.
 * invalidateLocal empties the local snapshot whatever its key.
 */
package app.garvimex.ui.settings

import app.garvimex.backup.BackupRepository

import java.util.WeakHashMap

/** Per-repository cache of the backup page's cloud and local snapshots. */
class BackupPageCache {
    private var cloudKey: Pair<String?, Boolean>? = null
    private var localKey: String? = null
    private var cloud = BackupReadSnapshot()
    private var local = BackupReadSnapshot()

    fun cloud(account: String?, configured: Boolean): BackupReadSnapshot {
        val key = account to configured
        if (cloudKey != key) {
            cloudKey = key
            cloud = BackupReadSnapshot()
        }
        return cloud
    }

    fun local(folder: String?): BackupReadSnapshot {
        if (localKey != folder) {
            localKey = folder
            local = BackupReadSnapshot()
        }
        return local
    }

    fun invalidateLocal() {
        local = BackupReadSnapshot()
    }

    companion object {
        /**
         * The weak keys let a cache be dropped once its repository is no longer reachable.
         */
        private val instances = WeakHashMap<BackupRepository, BackupPageCache>()
        fun forRepository(repo: BackupRepository): BackupPageCache =
            instances.getOrPut(repo) { BackupPageCache() }
    }
}
