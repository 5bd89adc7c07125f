/*
 * Renders a settings screen that shows whether notifications and battery-optimization exemption
 * are in place, lets the user fire a test notification, and links to the matching system settings
 * pages. Two state holders, notificationsAllowed and backgroundAllowed, are read once when the
 * composable is first remembered and again on every lifecycle resume, so coming back from a system
 * settings screen refreshes the warning block. The test button runs through testNotification,
 * which on API 33+ may first detour through a permission request whose result callback then does
 * the scheduling. The settings buttons mostly try a chain of intents, moving to a broader screen
 * when a more specific one cannot be started.
 */
package app.garvimex.ui.settings

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.garvimex.push.NotificationTest
import app.garvimex.ui.theme.RsTheme
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PushPage(padding: PaddingValues) {
    val colors = RsTheme.colors
    val ctx = rsApp()
    val context = LocalContext.current
    // Held in remembered MutableState rather than read inline, so the resume effect below can
    // overwrite it and trigger recomposition of the warning text and pills.
    val notificationsAllowed = remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    val backgroundAllowed = remember {
        mutableStateOf(
            run {
                // isIgnoringBatteryOptimizations exists only from API 23, so older devices always
                // report false here. The == true comparison also turns a null PowerManager into
                // false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return@run false
                context.getSystemService(PowerManager::class.java)
                    ?.isIgnoringBatteryOptimizations(context.packageName) == true
            },
        )
    }
    var channel by remember { mutableStateOf(ctx.pushChannel.getCurrent()) }
    var inflight by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once, and its body runs on each ON_RESUME. Each run
    // re-reads both flags with the same logic used for the initial values, picking up changes made
    // in system settings while the app was paused.
    LifecycleResumeEffect(Unit) {
        notificationsAllowed.value =
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        backgroundAllowed.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) == true
        // The effect API requires this terminal call; nothing is acquired on resume, so there is
        // nothing to release on pause or dispose.
        onPauseOrDispose { }
    }
    // Only reached through the API 33+ branch of testNotification. A grant schedules the test
    // directly, without the canPost check that the non-permission path performs.
    val testNotificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            NotificationTest.schedule(context)
            // The toast text announces a delay of 5 seconds; the delay is not chosen in this file
            // but inside NotificationTest.schedule.
            Toast.makeText(context, "5 秒后发送测试通知", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "通知权限未开启", Toast.LENGTH_SHORT).show()
        }
    }

    // Asks for the notification permission first, then opens the system settings
    // if notifications are still blocked, otherwise schedules the test notification.
    fun testNotification() {
        // 33 is the API level where POST_NOTIFICATIONS became a runtime permission; below it the
        // check is skipped and only canPost decides.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            testNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            // Returning here means scheduling happens only in the launcher callback, after the
            // user answers the permission dialog.
            return
        }
        if (!NotificationTest.canPost(context)) {
            // Reached when the runtime permission is held (or not needed) but canPost still
            // reports false, for example when notifications are switched off in system settings,
            // which a permission request cannot change.
            Toast.makeText(context, "通知被系统关闭，请先允许通知", Toast.LENGTH_SHORT).show()
            // FLAG_ACTIVITY_NEW_TASK lets this start succeed even if LocalContext is not an
            // Activity context. The string extra key is the literal value of
            // Settings.EXTRA_APP_PACKAGE, which tells the settings screen which app to show.
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // Both gates have passed: the permission is held or not required, and canPost is true.
        NotificationTest.schedule(context)
        Toast.makeText(context, "5 秒后发送测试通知", Toast.LENGTH_SHORT).show()
    }

    // The outer padding parameter is not applied; the Scaffold's own inner padding positions the
    // content below the top bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = RsTheme.colors.backgroundPrimary,
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
        topBar = {
            TopAppBar(
                title = {
                    Text("推送保活", color = colors.text, style = RsType.sheetHead)
                },
                navigationIcon = {
                    IconButton(onClick = { rsDispatch(RsAction.Nav.Pop) }) {
                        // The chevron icon acts as the back button; its click dispatches a
                        // navigation pop, and its content description reads "back".
                        RsIcon(
                            RsIconId.CHEVRON,
                            RsIconSize.sm,
                            tint = colors.text,
                            contentDescription = "返回",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.backgroundPrimary,
                ),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Static header card with a title and caption; it reads no state and has no actions.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = colors.backgroundSecondary),
                shape = RoundedCornerShape(14.dp),
                border = androidx.compose.foundation.BorderStroke(0.5.dp, colors.border),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                ) {
                    Text(
                        "通知测试",
                        color = colors.text,
                        style = RsType.sheetTitle,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "当前设备支持矩阵：",
                        color = colors.textSecondary,
                        style = RsType.caption,
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            // Main card: a test-notification row, then an optional warning block, then a fixed
            // caption.
            RsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "测试通知",
                            color = colors.text,
                            style = RsType.body.copy(fontWeight = FontWeight.Medium),
                        )
                        // canPost is called on each recomposition and is not Compose state, so
                        // this line only changes when something else recomposes the scope, such as
                        // the resume effect updating a flag.
                        Text(
                            if (NotificationTest.canPost(context)) {
                                "通知权限和渠道正常；点一下 5 秒后弹一条待办提醒。"
                            } else {
                                "通知被关闭，点一下先去允许。"
                            },
                            color = colors.textSecondary,
                            style = RsType.caption,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // tone = true styles this as the primary pill, unlike the two tone = false
                    // settings pills below.
                    Pill(
                        label = "5 秒后测试",
                        tone = true,
                        onClick = { testNotification() },
                    )
                }
                // The warning block appears when either flag is false and disappears once both
                // read true on a later resume.
                if (!notificationsAllowed.value || !backgroundAllowed.value) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        buildString {
                            if (!notificationsAllowed.value) append("准点提醒未获系统授权，可能晚几分钟")
                            if (!notificationsAllowed.value && !backgroundAllowed.value) append("；")
                            if (!backgroundAllowed.value) append("省电限制可能延后或拦截提醒")
                        },
                        color = colors.warning,
                        style = RsType.caption,
                    )
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // On API 31+ this pill opens the exact-alarm screen only while
                        // canScheduleExactAlarms() is false, and the app's notification settings
                        // once exact alarms are allowed. Below 31 it goes straight to the app's
                        // notification settings.
                        if (!notificationsAllowed.value) {
                            // Shown when notificationsAllowed is false, even though its first
                            // target on API 31+ is the exact-alarm screen.
                            Pill(
                                label = "允许闹钟与提醒",
                                tone = false,
                                onClick = {
                                    if (Build.VERSION.SDK_INT >= 31) {
                                        val am = context.getSystemService(AlarmManager::class.java)
                                        // A null AlarmManager also fails the != true test and is
                                        // handled like exact alarms not being allowed.
                                        if (am?.canScheduleExactAlarms() != true) {
                                            // runCatching absorbs a failed start, such as no
                                            // activity handling the action, and moves on to the
                                            // next screen in the chain.
                                            runCatching {
                                                context.startActivity(
                                                    Intent(
                                                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                                    ).putExtra(
                                                        "android.provider.extra.APP_PACKAGE",
                                                        context.packageName,
                                                    ),
                                                )
                                            }.getOrElse {
                                                runCatching {
                                                    context.startActivity(
                                                        Intent(
                                                            Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                                                        ).putExtra(
                                                            "android.provider.extra.APP_PACKAGE",
                                                            context.packageName,
                                                        ),
                                                    )
                                                }.getOrElse {
                                                    // The app-details screen is the final fallback. It
                                                    // is reached through a package: URI rather than the
                                                    // package extra used by the other intents.
                                                    context.startActivity(
                                                        Intent(
                                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        ).setData(
                                                            Uri.parse("package:${context.packageName}"),
                                                        ),
                                                    )
                                                }
                                            }
                                        } else {
                                            // Exact alarms are already allowed here, so the pill
                                            // goes to the app's notification settings instead.
                                            context.startActivity(
                                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                    .putExtra(
                                                        "android.provider.extra.APP_PACKAGE",
                                                        context.packageName,
                                                    ),
                                            )
                                        }
                                    } else {
                                        // Below API 31 there is no exact-alarm permission screen
                                        // to open.
                                        context.startActivity(
                                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                                .putExtra(
                                                    "android.provider.extra.APP_PACKAGE",
                                                    context.packageName,
                                                ),
                                        )
                                    }
                                },
                            )
                        }
                        if (!backgroundAllowed.value) {
                            // Intents are tried in order: the per-app exemption request dialog,
                            // then the optimization list with a package URI, then the same list
                            // without data. If all three fail, the empty catch means the tap does
                            // nothing.
                            Pill(
                                label = "允许后台运行",
                                tone = false,
                                onClick = {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the
                                        // package: URI to name the app whose exemption is being
                                        // requested.
                                        runCatching {
                                            context.startActivity(
                                                Intent(
                                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                                ).setData(
                                                    Uri.parse("package:${context.packageName}"),
                                                ),
                                            )
                                        }.getOrElse {
                                            try {
                                                context.startActivity(
                                                    Intent(
                                                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                                                    ).setData(
                                                        Uri.parse("package:${context.packageName}"),
                                                    ),
                                                )
                                            } catch (_: Exception) {
                                                // Retried without setData because some devices may
                                                // not resolve the list action when a data URI is
                                                // attached.
                                                try {
                                                    context.startActivity(
                                                        Intent(
                                                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                                                        ),
                                                    )
                                                } catch (_: Exception) {
                                                }
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
                // Fixed informational caption shown regardless of flag state; nothing in this file
                // schedules alarms or work.
                Text(
                    "最终采用：AlarmManager 准点闹钟 + WorkManager 兜底；重启后自动重排。",
                    modifier = Modifier.padding(top = 6.dp),
                    color = colors.textTertiary,
                    style = RsType.caption,
                )
            }
            // Adds 96dp of empty scrollable space after the last card.
            Spacer(Modifier.height(96.dp))
        }
    }
}
