/*
 * Holds the READ_CALENDAR and WRITE_CALENDAR pair that calendar sync needs, used both for
 * requesting the permissions and for checking them.
 */
package app.garvimex.yuban.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** 日历读写权限的声明与检查。 */
object YuBanCalendarPermissions {

    private val needed = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    )

    fun requested(): Array<String> = needed

    fun granted(context: Context): Boolean =
        needed.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
}
