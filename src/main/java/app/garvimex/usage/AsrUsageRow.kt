package app.garvimex.usage

import java.time.LocalDate

/** Cloud transcription time for one day. */
data class AsrUsageRow(val date: LocalDate, val cloudMillis: Long)
