/*
 * Room database stored in the file "yuban-calendar.db", with a single DAO, map(). open() builds
 * one instance per process and caches it.
 */
package app.garvimex.yuban.calendar

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 日历同步的本地 Room 数据库。
 * 保存「openmuse_id ↔ 系统日历 event id」的映射。
 */
@Database(entities = [CalendarMapEntity::class], version = 1, exportSchema = false)
abstract class YuBanCalendarDatabase : RoomDatabase() {
    abstract fun map(): CalendarMapDao

    companion object {
        @Volatile private var instance: YuBanCalendarDatabase? = null

        /** 双重检查加锁，返回进程内唯一的数据库实例。 */
        fun open(context: Context): YuBanCalendarDatabase {
            // The first check is lock-free. @Volatile makes an instance published by another
            // thread visible here, and the re-check inside synchronized keeps two racing threads
            // from both building a database.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    YuBanCalendarDatabase::class.java,
                    "yuban-calendar.db",
                ).build().also { instance = it }
            }
        }
    }
}
