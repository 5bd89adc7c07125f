/*
 * Shows a full-screen alarm above the lock screen for one reminder, identified by the "itemId" and
 * "text" intent extras. The activity watches AlarmPlayer.ringing and closes itself once that item
 * stops ringing, or if it is not ringing three seconds after launch. Button taps and volume keys
 * hand the item id to StrongReminders as a snooze, done or dismiss, then finish. AlarmScreen holds
 * no reminder state, only its clock and animations, and draws the bell through the bell DrawScope
 * extension.
 */
package app.garvimex.ui.alarm

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.garvimex.push.AlarmPlayer
import app.garvimex.push.StrongReminders
import app.garvimex.ui.theme.GarvimexTheme
import kotlinx.coroutines.delay
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class StrongAlarmActivity : ComponentActivity() {

    /**
     * -1 marks a missing extra; in that case it is also the id that every StrongReminders call
     * receives.
     */
    private var itemId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together these let the window appear over the keyguard and wake the display, and the
        // flag then keeps the display on while the window is visible.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        itemId = intent.getLongExtra("itemId", -1L)
        val text = intent.getStringExtra("text") ?: ""
        setContent {
            GarvimexTheme {
                val ringing by AlarmPlayer.ringing.collectAsState()
                // Kept with remember, so it survives recomposition but starts false again if the
                // activity is recreated.
                var seen by remember { mutableStateOf(false) }

                // Close once this item's alarm has been seen ringing and then stopped.
                LaunchedEffect(ringing) {
                    // The effect restarts on each new ringing value. With itemId 7, a value of 7
                    // sets seen, and a later null or other id then finishes; another id arriving
                    // before 7 has ever rung leaves the screen open, and the delayed check below
                    // covers that case.
                    if (ringing == itemId) {
                        seen = true
                    } else if (seen) {
                        finish()
                    }
                }

                // Close if this item's alarm isn't ringing shortly after launch.
                LaunchedEffect(Unit) {
                    // This reads the flow's current value once and ignores seen, so an alarm that
                    // started and stopped within the first three seconds also closes here.
                    delay(3000L)
                    if (AlarmPlayer.ringing.value != itemId) {
                        finish()
                    }
                }

                // The three callbacks differ only in which StrongReminders call gets the item id;
                // each one then finishes the activity.
                AlarmScreen(
                    text,
                    {
                        StrongReminders.snooze(this, itemId)
                        finish()
                    },
                    {
                        StrongReminders.done(this, itemId)
                        finish()
                    },
                    {
                        StrongReminders.dismiss(this, itemId)
                        finish()
                    },
                )
            }
        }
    }

    // Volume keys snooze the alarm.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Any other key gets the default handling; returning true below consumes the volume press,
        // so it does not also change the volume.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        StrongReminders.snooze(this, itemId)
        finish()
        return true
    }
}

/**
 * 强提醒全屏界面。
 *
 * 顶部是大字时钟 + 中性文案「到点了」,中央是一枚带光晕脉冲、左右摇摆的大铃铛。
 *
 * 纯 UI:接收 [text] (提醒正文) + 三个动作回调 (5 分钟后 / 已完成 / 不再响)。
 */
@Composable
private fun AlarmScreen(
    text: String,
    onSnooze: () -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // 真实系统时间 · 每秒 tick · HH:mm 渲染
    var now by remember { mutableStateOf(LocalTime.now()) }
    // The loop ends only when the composable leaves composition and the effect is cancelled. Each
    // tick recomposes because the seconds differ, but the shown text changes once a minute: moving
    // from 09:05:59 to 09:06:00 turns the label from 09:05 to 09:06 within a second.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalTime.now()
            delay(1_000L)
        }
    }
    // One infinite transition drives both the swing and the halo, so both run for as long as the
    // screen is shown.
    val infinite = rememberInfiniteTransition(label = "alarm")
    // 铃铛摇摆:±14 度,420ms 往返
    val swing by infinite.animateFloat(
        initialValue = -14f,
        targetValue = 14f,
        animationSpec = infiniteRepeatable(animation = tween(420, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "swing",
    )
    // 光晕脉冲 (1.1s 节奏 · 0.85↔1.15)
    val halo by infinite.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(animation = tween(1_100, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "halo",
    )

    // The same 24dp is used as the side padding, as the horizontal padding of the dismiss text and
    // as the bottom gap.
    val screenPad = 24.dp

    // 背景渐变:#F59A5B · #E8582A · #C2410C
    val bg = Brush.verticalGradient(
        colors = listOf(Color(0xFFF59A5B), Color(0xFFE8582A), Color(0xFFC2410C)),
    )

    // The background comes before the insets padding, so the gradient fills the whole screen while
    // the content stays clear of the status bar, cutouts and navigation bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = screenPad),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(72.dp))
            Text(
                now.format(DateTimeFormatter.ofPattern("HH:mm")),
                color = Color.White,
                style = RsType.largeTitle.copy(fontSize = 72.sp, fontWeight = FontWeight.Light, lineHeight = 80.sp),
            )
            Text("到点了", color = Color.White.copy(alpha = 0.85f), style = RsType.subhead)
            Spacer(Modifier.height(48.dp))

            // 铃铛 3 层 (脉冲光晕 + 玻璃圆环 + 前景铃铛 canvas)
            Box(contentAlignment = Alignment.Center) {
                // Scale only changes drawing, so the 150dp halo pulses between about 127.5dp and
                // 172.5dp without moving the ring or the bell.
                Box(
                    Modifier
                        .size(150.dp)
                        .scale(halo)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.14f)),
                )
                Box(
                    Modifier
                        .size(108.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.22f)),
                )
                // Rotation is about the canvas centre, so the bell tilts between -14 and 14
                // degrees around its middle, not around its handle.
                Canvas(Modifier.size(56.dp).rotate(swing)) { bell(color = Color.White) }
            }

            Spacer(Modifier.height(40.dp))
            // 大字号居中文本 · 最多 4 行
            Text(text, color = Color.White, textAlign = TextAlign.Center, maxLines = 4, style = RsType.title.copy(fontSize = 24.sp, lineHeight = 32.sp))

            // In the full-size column this weight takes all leftover height and pushes the buttons
            // and hints to the bottom; on a short screen it shrinks to zero.
            Spacer(Modifier.weight(1f))

            // 主按钮 〈5 分钟后〉 + 〈已完成〉 两枚,均分 1:1
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the width left after the 12dp gap, so a 312dp row gives each
                // button 150dp.
                AlarmButton("5 分钟后", Modifier.weight(1f), filled = false, onClick = onSnooze)
                AlarmButton("已完成", Modifier.weight(1f), filled = true, onClick = onDone)
            }

            Spacer(Modifier.height(14.dp))
            // 次级弱化「不再响」· 半透 90%、RsType.body Medium、全圆角
            Text(
                "不再响",
                modifier = Modifier
                    .clip(CircleShape)
                    .springClick(onDismiss)
                    .padding(horizontal = screenPad, vertical = 10.dp),
                color = Color.White.copy(alpha = 0.9f),
                style = RsType.body.copy(fontWeight = FontWeight.Medium),
            )
            Spacer(Modifier.height(8.dp))
            // 单行小提示 · 音量键 / 电源键
            Text(
                "音量键 = 5 分钟后 · 电源键 = 不再响",
                color = Color.White.copy(alpha = 0.65f),
                style = RsType.caption,
            )
            Spacer(Modifier.height(screenPad))
        }
    }
}

/** 底部按钮 (filled = 主确认 / 实心白;否则 = 次要 / 半透白) */
@Composable
private fun AlarmButton(label: String, modifier: Modifier, filled: Boolean, onClick: () -> Unit) {
    // filled = 白底 + #E8582A 字 / 否则 = 白 alpha 0.2 + 白字;h=60 r=30 body 18 SemiBold
    Box(
        modifier = modifier
            .height(60.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(if (filled) Color.White else Color.White.copy(alpha = 0.2f))
            .springClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (filled) Color(0xFFE8582A) else Color.White,
            style = RsType.body.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** DrawScope 铃铛:圆顶 + 倒喇叭裙摆 + 顶柄 + 底部铃舌 */
private fun DrawScope.bell(color: Color) {
    // Every coordinate scales by the width alone, so the shape keeps its proportions only on a
    // square canvas like the 56dp one above. With w = 100, the dome starts at (50, 10), the
    // skirt's bottom edge runs from x 10 to 90 at y 76, the handle spans y 2 to 10 with stroke 8,
    // and the clapper is centred at y 88 with radius 9.
    val w = size.width
    // The outline runs from the crown down the left side of the dome and skirt, across the bottom,
    // then back up the right side, mirrored about x = 0.5w.
    val path = Path().apply {
        moveTo(w * 0.5f, w * 0.10f)
        cubicTo(w * 0.24f, w * 0.10f, w * 0.20f, w * 0.34f, w * 0.20f, w * 0.52f)
        lineTo(w * 0.20f, w * 0.64f)
        lineTo(w * 0.10f, w * 0.76f)
        lineTo(w * 0.90f, w * 0.76f)
        lineTo(w * 0.80f, w * 0.64f)
        lineTo(w * 0.80f, w * 0.52f)
        cubicTo(w * 0.80f, w * 0.34f, w * 0.76f, w * 0.10f, w * 0.50f, w * 0.10f)
        close()
    }
    drawPath(path, color)
    drawLine(color, Offset(w * 0.5f, w * 0.02f), Offset(w * 0.5f, w * 0.10f), strokeWidth = w * 0.08f, cap = StrokeCap.Round)
    drawCircle(color, radius = w * 0.09f, center = Offset(w * 0.5f, w * 0.88f))
}
