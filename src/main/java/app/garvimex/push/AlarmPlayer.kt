/*
 * Rings a reminder alarm. start first silences any current ringing, then takes a timed wake lock,
 * starts a looping alarm-sound player and a repeating vibration, registers a screen-off receiver,
 * and schedules a timeout on the main looper. silence tears all of these down and clears the
 * ringing flow. A non-null id makes silence a no-op unless that id is the one ringing. Both
 * methods are synchronized, and silence uses the context stored by start.
 */
package app.garvimex.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Aggressive reminder ringing. Plays the default alarm sound looping, vibrates, holds a PARTIAL
 * wake lock, and self-silences after a minute.
 *
 * Keyed to the ringing reminder's id so an unrelated later fire never silences this one.
 */
object AlarmPlayer {
    /**
     * The wake lock gets 5 000 ms more than this, so it outlasts the timeout.
     */
    const val RING_MS = 60_000L

    /**
     * Id of the ringing reminder, or null when silent; start sets it and silence clears it.
     */
    private val _ringing = MutableStateFlow<Long?>(null)
    val ringing: StateFlow<Long?> = _ringing.asStateFlow()

    private var player: MediaPlayer? = null
    private var wake: PowerManager.WakeLock? = null
    /** Reports a power press (screen off) while ringing to the caller's callback. */
    private var screenOff: BroadcastReceiver? = null
    /**
     * Set by start and not cleared by silence; silence needs it to cancel vibration and unregister
     * the receiver.
     */
    private var appContext: Context? = null
    /**
     * Main-looper handler, so the timeout runs silence on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { silence() }

    @Synchronized
    fun start(
        context: Context,
        id: Long,
        onPower: (Long) -> Unit,
    ) {
        // The application context is the one stored and registered against, so no caller's context
        // is retained.
        val appContext = context.applicationContext
        // Clears any earlier ringing first, so only one player, receiver, wake lock and timeout
        // exist at a time.
        silence()
        _ringing.value = id
        val power = appContext.getSystemService(PowerManager::class.java)
        @Suppress("DEPRECATION") // PARTIAL_WAKE_LOCK keeps it audible with the screen off
        wake =
            power
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garvimex:strong-reminder")
                .apply { acquire(RING_MS + 5_000) }

        // Falls back from the user's alarm sound to the default alarm URI, then to the
        // notification URI.
        val uri =
            RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Kept outside runCatching so a player that fails in setDataSource, prepare or start is
        // still released.
        var created: MediaPlayer? = null
        player =
            runCatching {
                MediaPlayer().also { created = it }.apply {
                    setAudioAttributes(
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(appContext, uri)
                    isLooping = true
                    prepare()
                    start()
                }
            }.onFailure { created?.runCatching { release() } }.getOrNull()

        // Pattern is 0 ms delay, 800 ms on, 600 ms off, with repeat index 0 looping it; any
        // failure is ignored.
        runCatching {
            @Suppress("DEPRECATION")
            vibrator(appContext)?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
            )
        }

        // Report a power press while ringing (receivers can't be manifest-registered for
        // SCREEN_OFF). If the receiver can't register, the timeout below still bounds the ringing.
        val screenOffReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    c: Context,
                    intent: Intent,
                ) {
                    // Reports only an id still ringing; after silence the value is null and
                    // onPower is not called.
                    _ringing.value?.let(onPower)
                }
            }
        screenOff =
            runCatching {
                // If registration throws, screenOff stays null and silence skips unregistering.
                appContext.registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                screenOffReceiver
            }.getOrNull()

        // silence removes this callback, so a newer start cancels the older timeout.
        handler.postDelayed(timeout, RING_MS)
        this.appContext = appContext
    }

    /** Stops ringing, but only for [id] (or unconditionally when null). */
    @Synchronized
    fun silence(id: Long? = null) {
        // With 7 ringing, silence(5) returns unchanged, while silence(7) or silence() stops it.
        if (id != null && _ringing.value != id) return
        handler.removeCallbacks(timeout)
        // Each teardown step is wrapped so one failure does not skip the rest.
        player?.runCatching {
            stop()
            release()
        }
        player = null
        appContext?.runCatching { vibrator(this)?.cancel() }
        screenOff?.let { receiver ->
            appContext?.runCatching { unregisterReceiver(receiver) }
        }
        screenOff = null
        // Checks isHeld because the timed lock may already have expired.
        wake?.runCatching { if (isHeld) release() }
        wake = null
        _ringing.value = null
    }

    /**
     * Android S and later use VibratorManager's default vibrator; older versions use the Vibrator
     * service.
     */
    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
}
