package app.garvimex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A file that a privacy delete still has to remove from disk; the row goes once the file is gone. */
@Entity(tableName = "privacy_file_cleanup")
data class PrivacyFileCleanup(
    @PrimaryKey val path: String,
)
