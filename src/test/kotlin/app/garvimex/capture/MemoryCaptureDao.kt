package app.garvimex.capture

import app.garvimex.data.AppPowerEntity
import app.garvimex.data.BatteryEntity
import app.garvimex.data.CaptureDao
import app.garvimex.data.EventEntity
import app.garvimex.data.HeartbeatEntity
import app.garvimex.data.SegmentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The capture rows kept in memory, for the capture tests. */
class MemoryCaptureDao : CaptureDao {
    val events = MutableStateFlow(emptyList<EventEntity>())
    val heartbeats = MutableStateFlow(emptyList<HeartbeatEntity>())
    override suspend fun heartbeat(row: HeartbeatEntity) { heartbeats.value += row }
    override suspend fun segment(row: SegmentEntity) {}
    override suspend fun event(row: EventEntity) { events.value += row }
    override suspend fun battery(row: BatteryEntity) {}
    override suspend fun appPower(row: AppPowerEntity) {}
    override fun heartbeats(start: Long, end: Long): Flow<List<HeartbeatEntity>> = heartbeats
    override fun segments(start: Long, end: Long): Flow<List<SegmentEntity>> = MutableStateFlow(emptyList())
    override fun events(start: Long, end: Long): Flow<List<EventEntity>> = events
    override fun batteries(start: Long, end: Long): Flow<List<BatteryEntity>> = MutableStateFlow(emptyList())
    override fun appPowerSamples(start: Long, end: Long): Flow<List<AppPowerEntity>> = MutableStateFlow(emptyList())
}
