/*
 * Contract for managing push channels. Channel lists, status and logs are exposed as flows, and
 * per-kind metadata is read synchronously. Saving, testing, rebuilding and pushing are suspending
 * calls that report through Result.
 */
package app.garvimex.push

import kotlin.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface PushChannels {
    val channels: Flow<List<PushChannel>>
    val linkedNutstoreAccount: Flow<String?>
    fun capabilities(kind: PushKind): PushCapabilities
    fun topics(kind: PushKind): Set<PushTopic>
    fun fields(kind: PushKind): List<PushField>
    suspend fun save(
        id: Long?,
        kind: PushKind,
        name: String,
        values: Map<String, String>,
        topics: Set<PushTopic>,
        format: PushFormat,
        memoryWithLines: Boolean = false,
    ): Result<Long>

    /**
     * Takes a subscription and a linked-account flag in place of save's topic set and memory flag.
     */
    suspend fun saveWithSubscription(
        id: Long?,
        kind: PushKind,
        name: String,
        values: Map<String, String>,
        subscription: PushSubscription,
        format: PushFormat,
        useLinkedNutstore: Boolean,
    ): Result<Long>

    fun delete(id: Long)
    fun setEnabled(id: Long, enabled: Boolean)
    suspend fun test(id: Long): Result<String>
    suspend fun rebuild(id: Long): Result<String>
    suspend fun pushNow(id: Long): Result<String>
    fun status(id: Long): Flow<PushChannelStatus>
    /**
     * The default emits a single all-zero, all-null status and completes, so implementers need not
     * override it.
     */
    fun audioStatus(id: Long): Flow<AudioPushStatus> = flowOf(AudioPushStatus(0, 0, 0L, null, null, null))
    fun logs(limit: Int = 50): Flow<List<PushLog>>
}
