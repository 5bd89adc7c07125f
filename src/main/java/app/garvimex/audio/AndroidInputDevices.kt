/*
 * Tracks the audio inputs and the persisted input choice, exposing both as state flows. Init
 * registers a device callback on the main looper and then refreshes once. Each refresh lists the
 * input devices as ports, turns them into routes through the catalog, and publishes the visible
 * devices along with a snapshot that pairs the choice with those routes. Choosing persists the
 * choice, updates its flow, then refreshes.
 */
package app.garvimex.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the persisted input choice and publishes the visible input devices, refreshed whenever
 *  audio devices are added or removed. */
public class AndroidInputDevices(context: Context) : InputDevices {

    private val manager = context.getSystemService(AudioManager::class.java)
    private val prefs = InputPreferences(context.getSharedPreferences("inputs", Context.MODE_PRIVATE))
    private val catalog = InputCatalog()

    private val mutableChoice = MutableStateFlow(prefs.read())
    override val choice: StateFlow<InputChoice> = mutableChoice.asStateFlow()

    /**
     * Empty until the refresh in init lists the real inputs.
     */
    private val mutableDevices = MutableStateFlow(InputCatalog.visible(emptyList(), choice.value))
    override val devices: StateFlow<List<InputDevice>> = mutableDevices.asStateFlow()

    private val mutableStatus = MutableStateFlow(InputStatus(InputDevices.PHONE, null))
    override val status: StateFlow<InputStatus> = mutableStatus.asStateFlow()

    /** The current choice together with the latest input routes. */
    internal val snapshots =
        MutableStateFlow(InputSnapshot(mutableChoice.value, emptyList()))

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    /**
     * Runs after all the properties above, so refresh can already publish into every flow.
     */
    init {
        manager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        refresh()
    }

    @Synchronized
    @Suppress("TooGenericExceptionCaught")
    private fun refresh() {
        val ports = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { info ->
            InputPort(
                info.id,
                info.type,
                info.productName.toString(),
                try {
                    // Any throwable here becomes an empty address, so the port is still listed.
                    info.address
                } catch (_: Throwable) {
                    ""
                },
            )
        }
        publish(catalog.update(ports))
    }

    private fun publish(routes: List<InputRoute>) {
        // Visibility depends on the choice, which choose sets before refreshing.
        mutableDevices.value = InputCatalog.visible(routes, mutableChoice.value)
        snapshots.value = InputSnapshot(mutableChoice.value, routes)
    }

    @Synchronized
    override fun choose(choice: InputChoice) {
        prefs.write(choice)
        mutableChoice.value = choice
        // Refresh is also synchronized on this instance, and the lock is reentrant, so this nested
        // call does not block.
        refresh()
    }

    internal fun report(device: InputDevice, note: String?) {
        mutableStatus.value = InputStatus(device, note)
    }

    /**
     * Asks the system again, so this yields null once no device has that id.
     */
    internal fun port(id: Int): AudioDeviceInfo? =
        manager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == id }
}
