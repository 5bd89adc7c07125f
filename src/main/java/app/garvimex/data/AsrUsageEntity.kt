package app.garvimex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** ASR-Nutzungszähler pro Tag: gesendete Millisekunden. */
@Entity
data class AsrUsageEntity(
    @PrimaryKey val day: String,
    val sentMillis: Long,
)
