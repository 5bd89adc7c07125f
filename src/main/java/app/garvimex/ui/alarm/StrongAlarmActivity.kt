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

class StrongAlarmActivity : ComponentActivity() {

    private var itemId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Shows over the lock screen, turns the screen on, and keeps it on while the alarm is
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        itemId = intent.getLongExtra("itemId", -1L)
        val text = intent.getStringExtra("text") ?: ""
        setContent {
            GarvimexTheme {
                val ringing by AlarmPlayer.ringing.collectAsState()
                // Without this flag, the first run, before this item starts ringing, would close
                // the screen at once.
                var seen by remember { mutableStateOf(false) }

                // Close once this item's alarm has been seen ringing and then stopped.
                LaunchedEffect(ringing) {
                    if (ringing == itemId) {
                        seen = true
                    } else if (seen) {
                        finish()
                    }
                }

                // Close if this item's alarm isn't ringing shortly after launch.
                LaunchedEffect(Unit) {
                    // A three-second grace period gives the player time to start before this
                    // check.
                    delay(3000L)
                    if (AlarmPlayer.ringing.value != itemId) {
                        finish()
                    }
                }

                AlarmScreen(
                    text,
                    {
                        // Every action records the choice for this item, then closes the screen.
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
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        StrongReminders.snooze(this, itemId)
        finish()
        // Consuming the key keeps the volume from changing. Every other key falls through to
        // default handling.
        return true
    }
}
