/*
 * Opens the one shared Room database behind chat and agent storage and exposes its two DAOs
 * through abstract accessors.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local cache for conversations, messages and agent data.
 *
 * Singleton; the migrations come from [YuBanAgentSchema].
 */
@Database(
    entities = [
        YubanConversationEntity::class,
        YubanMessageEntity::class,
        YubanAgentEntity::class,
        YubanApprovalEntity::class,
        YubanNotificationLinkEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class YubanChatDatabase : RoomDatabase() {
    abstract fun chat(): YubanChatDao

    abstract fun agents(): YubanAgentDao

    companion object {
        /**
         * Volatile makes an instance built under the lock visible to threads that read it on the
         * fast path without locking.
         */
        @Volatile private var instance: YubanChatDatabase? = null

        fun get(context: Context): YubanChatDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so two racing callers build only one database;
                // applicationContext keeps the singleton from holding an Activity. An upgrade not
                // covered by MIGRATIONS fails to open, since only downgrades fall back to a
                // rebuild.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    YubanChatDatabase::class.java,
                    "yuban-chat.db",
                )
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .addMigrations(*YuBanAgentSchema.MIGRATIONS)
                    // Downgrades drop and recreate the database.
                    .fallbackToDestructiveMigrationOnDowngrade(true)
                    .build()
                    .also { instance = it }
            }
    }
}
