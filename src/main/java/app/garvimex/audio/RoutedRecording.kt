/*
 * Opens an AudioRecord on a chosen input device, routing Bluetooth call audio first when needed,
 * and turns its PCM into a flow of availability and frame events. events() checks permissions,
 * sets up routing, calls open() to find a working source, rate and channel combination, then reads
 * blocking PCM in a loop and passes it through PcmInputConverter, while MicSignals supplies the
 * silencing state and the actual route. A watchdog coroutine shares lastReturn and stalled with
 * the read loop and stops the record when read() hangs outside a call. The finally block releases
 * the record, reports closure and undoes Bluetooth routing and communication mode.
 */
package app.garvimex.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

// Records from one routed input device and emits its audio as a flow of events.
class RoutedRecording(
    private val context: Context,
    private val target: () -> AudioDeviceInfo?,
    private val kind: InputKind,
    private val onOpenChanged: (Boolean) -> Unit,
) {

    /**
     * Both Bluetooth kinds take the communication-mode path in events() and the
     * VOICE_COMMUNICATION source in open(); BLUETOOTH_CONNECT is checked only for them and only on
     * API 31 and above.
     */
    private val bluetooth = kind == InputKind.BluetoothCall || kind == InputKind.BluetoothLe

    /**
     * Opens the target device and emits availability changes and audio frames
     * until the collector is cancelled or the input fails.
     */
    fun events(): Flow<AudioEvent> = flow {
        // The check runs inside the flow body, so a missing permission fails on collection, not
        // when events() is called.
        if (!permitted(Manifest.permission.RECORD_AUDIO) ||
            (bluetooth && Build.VERSION.SDK_INT >= 31 && !permitted(Manifest.permission.BLUETOOTH_CONNECT))
        ) {
            throw AudioSourceException(AudioSourceException.Reason.NoPermission)
        }
        val manager = context.getSystemService(AudioManager::class.java)!!
        val signals = MicSignals(manager)
        // The three flags below are set as each step happens, so the finally block undoes only
        // what was actually done.
        var record: AudioRecord? = null
        var bluetoothRouted = false
        var ownsCommunication = false

        try {
            // target is read once per collection; a null device ends the flow before any routing
            // changes.
            val device = target() ?: throw AudioSourceException(
                AudioSourceException.Reason.Disconnected, "输入已断开"
            )

            if (bluetooth) {
                // Bluetooth input needs communication mode and a communication route.
                manager.mode = AudioManager.MODE_IN_COMMUNICATION
                // The flag is set right after the mode change, so normal mode is restored even if
                // matching or routing below throws.
                ownsCommunication = true
                bluetoothRouted = true
                if (Build.VERSION.SDK_INT >= 31) {
                    // A communication device matches on type plus address, or on product name when
                    // the requested device reports a blank address.
                    val matching = manager.availableCommunicationDevices.firstOrNull {
                        it.type == device.type && if (device.address.isNotBlank()) {
                            it.address == device.address
                        } else {
                            it.productName.toString() == device.productName.toString()
                        }
                    } ?: throw AudioSourceException(
                        AudioSourceException.Reason.Disconnected, "没有匹配的蓝牙通话设备"
                    )
                    // A refused route is reported as Busy rather than Disconnected.
                    if (!manager.setCommunicationDevice(matching)) throw AudioSourceException(
                        AudioSourceException.Reason.Busy, "蓝牙通话路由未获接受"
                    )
                } else {
                    // SCO is started without checking that it connects; a route that never arrives
                    // is caught by the route check in the read loop once the verification window
                    // runs out.
                    manager.startBluetoothSco()
                }
            }

            // record is set before anything else can throw, so the finally block always stops and
            // releases an opened record.
            val opened = open(device, bluetoothRouted)
            record = opened
            signals.attach(opened)
            // The finally block reports false on every exit, including failures before this point,
            // so a listener may see false without a preceding true.
            onOpenChanged(true)

            val converter = PcmInputConverter(opened.sampleRate, opened.channelCount)
            // About 20 ms of interleaved samples, never fewer than 960: 48000 Hz stereo gives
            // 48000*2/50 = 1920 shorts, while 16000 Hz mono gives 320, raised to 960.
            val pcm = ShortArray(maxOf(960, opened.sampleRate * opened.channelCount / 50))
            var verified = false
            var deadline = SystemClock.elapsedRealtime() + RouteVerifyMs
            // Separate from the verification deadline: tracks when audio last arrived.
            var lastData = SystemClock.elapsedRealtime()
            // lastReturn and stalled are atomics because the watchdog coroutine reads and writes
            // them while read() blocks on an IO thread.
            val lastReturn = AtomicLong(SystemClock.elapsedRealtime())
            val stalled = AtomicBoolean(false)

            coroutineScope {
                // read() blocks without a timeout; if it has not returned for too long
                // outside a call, the recording is stopped to unblock it.
                val watchdog = launch {
                    try {
                        while (true) {
                            delay(WatchdogMs)
                            val now = SystemClock.elapsedRealtime()
                            // While the same yield check the read loop uses returns a reason, the
                            // stall clock keeps being pushed forward, so a read held up in that
                            // state never trips the watchdog.
                            val protectedByCall = MicYield.whileOpen(signals.silenced) {
                                MicYield.inCall(manager.mode, ownsCommunication)
                            } != null
                            if (protectedByCall) lastReturn.set(now)
                            else if (now - lastReturn.get() > StallMs) {
                                stalled.set(true)
                                runCatching { opened.stop() }
                                break
                            }
                        }
                    } finally {
                        // Unless the stall path already did, stop the recording so a
                        // pending read returns.
                        if (!stalled.get()) runCatching { opened.stop() }
                    }
                }

                try {
                    var current: String? = null
                    while (isActive) {
                        signals.refresh()
                        val reason = MicYield.whileOpen(signals.silenced) {
                            MicYield.inCall(manager.mode, ownsCommunication)
                        }
                        // Captured before current is updated so the change from busy back to
                        // available can be detected below.
                        val wasBlocked = current != null
                        if (reason != current) {
                            current = reason
                            emit(if (reason == null) AudioEvent.Available else AudioEvent.Busy(reason))
                        }
                        // While yielding, converter state and verification are reset and both
                        // clocks keep restarting, so silence during the pause never counts as a
                        // stall.
                        if (reason != null) {
                            converter.reset()
                            verified = false
                            deadline = SystemClock.elapsedRealtime() + RouteVerifyMs
                            lastData = SystemClock.elapsedRealtime()
                        } else if (wasBlocked) {
                            // On resuming, only the verification window restarts; verified and
                            // lastData were already reset on the last yielding pass.
                            deadline = SystemClock.elapsedRealtime() + RouteVerifyMs
                        }

                        // Reads continue while yielding, but those samples are dropped because
                        // route and frame handling below run only when reason is null.
                        val read = opened.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                        lastReturn.set(SystemClock.elapsedRealtime())
                        // The watchdog stopped the recording because read() stopped returning.
                        if (stalled.get()) throw AudioSourceException(
                            AudioSourceException.Reason.Disconnected, "输入设备没有送来声音"
                        )
                        // ERROR_DEAD_OBJECT maps to Disconnected; any other negative code maps to
                        // Unknown.
                        if (read < 0) throw AudioSourceException(
                            if (read == AudioRecord.ERROR_DEAD_OBJECT) {
                                AudioSourceException.Reason.Disconnected
                            } else {
                                AudioSourceException.Reason.Unknown
                            },
                            "AudioRecord read=$read"
                        )
                        val routed = signals.routed
                        // The phone kind accepts any built-in mic, whatever its id.
                        val acceptedRoute = if (kind == InputKind.Phone) {
                            routed?.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
                        } else {
                            // Other inputs must be routed to exactly the requested device.
                            routed?.id == device.id
                        }
                        // Once an accepted route is seen, verified stays true until the next
                        // pause, so a later wrong route fails at once; before that, a wrong route
                        // is tolerated until deadline.
                        if (reason == null) {
                            if (acceptedRoute) {
                                verified = true
                                if (read > 0) {
                                    lastData = SystemClock.elapsedRealtime()
                                    for (frame in converter.accept(pcm, read)) {
                                        emit(AudioEvent.Frame(frame))
                                    }
                                }
                                // Catches an accepted route that keeps returning empty reads for
                                // over StallMs, which the watchdog cannot see because read() is
                                // still returning.
                                if (SystemClock.elapsedRealtime() - lastData > StallMs) {
                                    throw AudioSourceException(
                                        AudioSourceException.Reason.Disconnected, "输入设备没有送来声音"
                                    )
                                }
                            } else {
                                converter.reset()
                                if (verified || SystemClock.elapsedRealtime() >= deadline) {
                                    throw AudioSourceException(
                                        AudioSourceException.Reason.Disconnected,
                                        "实际输入不是指定麦克风"
                                    )
                                }
                            }
                        }
                        // A zero-length read backs off 10 ms instead of spinning.
                        if (read == 0) delay(10)
                    }
                } finally {
                    // Cancelling the watchdog runs its finally, which stops the record unless the
                    // stall path already did.
                    watchdog.cancel()
                }
            }
        } catch (error: SecurityException) {
            throw AudioSourceException(AudioSourceException.Reason.NoPermission, error.message)
        } catch (error: IllegalArgumentException) {
            throw AudioSourceException(AudioSourceException.Reason.Unknown, error.message)
        } catch (error: IllegalStateException) {
            // CancellationException extends IllegalStateException, so it is rethrown unchanged to
            // keep cancellation working instead of becoming an Unknown failure.
            throw if (error is CancellationException) error
            else AudioSourceException(AudioSourceException.Reason.Unknown, error.message)
        } finally {
            // The nested try ensures routing, mode and signals are restored even if release()
            // throws.
            try {
                record?.runCatching { stop() }
                record?.release()
            } finally {
                onOpenChanged(false)
                // Undo the Bluetooth routing set up above.
                if (bluetoothRouted) {
                    // Teardown mirrors the setup branch by API level, and each call is wrapped so
                    // one failure does not skip the rest.
                    if (Build.VERSION.SDK_INT >= 31) {
                        manager.runCatching { clearCommunicationDevice() }
                    } else {
                        manager.runCatching { stopBluetoothSco() }
                    }
                }
                if (ownsCommunication) manager.runCatching { mode = AudioManager.MODE_NORMAL }
                signals.close()
            }
        }
    }.flowOn(Dispatchers.IO)

    private fun permitted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Tries each source, sample rate and channel combination in order and returns the first record
     * that initialises, accepts the preferred device and actually enters the recording state.
     */
    private fun open(device: AudioDeviceInfo, bluetooth: Boolean): AudioRecord {
        // For a device reporting [48000, 16000], the order becomes 16000, 48000, 44100, 32000,
        // 8000 after non-positive values and duplicates are removed.
        val sampleRates = (listOf(16000) + device.sampleRates.toList() + listOf(48000, 44100, 32000, 8000))
            .filter { it > 0 }
            .distinct()
        // Mono comes first; only 1 and 2 survive because the mask below covers only mono and
        // stereo, and an empty device list still yields both.
        val channelCounts = (listOf(1) + device.channelCounts.toList() + listOf(2))
            .filter { it in 1..2 }
            .distinct()
        // Bluetooth call routing uses the communication source; other inputs try
        // MIC first, then VOICE_RECOGNITION.
        val sources = if (bluetooth) {
            listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        } else {
            listOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION)
        }
        // Source is the outer loop, so every rate and channel combination is tried with MIC before
        // VOICE_RECOGNITION.
        for (source in sources) for (sampleRate in sampleRates) for (channels in channelCounts) {
            val channelMask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            var next: AudioRecord? = null
            var started = false
            try {
                val minimum = AudioRecord.getMinBufferSize(sampleRate, channelMask, PCM)
                // A non-positive minimum marks an unsupported or failed query; continue still runs
                // the finally, where next is still null.
                if (minimum <= 0) continue
                // The buffer is the larger of the minimum and about 200 ms of 16-bit audio: 16000
                // Hz mono gives 16000*1*2/5 = 6400 bytes.
                next = AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .setEncoding(PCM)
                        .build())
                    .setBufferSizeInBytes(maxOf(minimum, sampleRate * channels * 2 / 5))
                    .build()
                if (next.state != AudioRecord.STATE_INITIALIZED) continue
                if (!next.setPreferredDevice(device)) continue
                OwnRecordingSessions.add(next.audioSessionId)
                next.startRecording()
                // startRecording can return without throwing yet leave the record stopped, so the
                // state is checked before returning it.
                started = next.recordingState == AudioRecord.RECORDSTATE_RECORDING
                if (started) return next
            } catch (_: IllegalArgumentException) {
            } catch (_: IllegalStateException) {
            } catch (_: UnsupportedOperationException) {
                // The builder's answer to a combination the device can't open; the next one is tried.
            } finally {
                // Every candidate not returned, whether skipped by continue or by a caught
                // exception, is stopped and released here.
                if (!started) next?.apply { runCatching { stop() }; release() }
            }
        }
        // Running out of combinations is reported as Busy.
        throw AudioSourceException(AudioSourceException.Reason.Busy, "无法打开输入设备")
    }

    companion object {
        /**
         * 16-bit encoding matches the ShortArray reads and the two bytes per sample in the buffer
         * size.
         */
        private const val PCM = AudioFormat.ENCODING_PCM_16BIT
        // How long a newly opened or resumed route may take to be confirmed.
        private const val RouteVerifyMs = 2_000L
        private const val WatchdogMs = 500L
        /**
         * Used both by the watchdog, for time since read() returned, and by the read loop, for
         * time since samples arrived on an accepted route.
         */
        private const val StallMs = 2_000L
    }
}
