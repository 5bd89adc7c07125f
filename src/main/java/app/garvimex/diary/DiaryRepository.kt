/*
 * Contract for building diary markdown over an inclusive date range, exporting it as a shareable
 * file, and toggling cloud sync.
 */
package app.garvimex.diary

import android.net.Uri
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow

interface DiaryRepository {
    suspend fun markdown(from: LocalDate, to: LocalDate, includeLines: Boolean): String
    suspend fun exportFile(from: LocalDate, to: LocalDate, includeLines: Boolean): Uri
    val cloudSync: StateFlow<Boolean>
    fun setCloudSync(enabled: Boolean)
}
