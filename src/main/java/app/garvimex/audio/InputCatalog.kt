/*
 * Turns each snapshot of input ports into deduplicated routes ordered by recency, using sequence
 * and seen as state kept between update calls; visible then adds a placeholder for a saved device
 * choice that is missing.
 */
package app.garvimex.audio

import java.util.Locale

/**
 * Builds stable input keys from a snapshot of platform input ports.
 * Bluetooth keys include the port address when one is known.
 */
class InputCatalog {
    /**
     * Only grows, so every newly seen key outranks all earlier ones.
     */
    private var sequence = 0L
    private var seen: Map<String, Long> = emptyMap()
    fun update(ports: List<InputPort>): List<InputRoute> {
        val usable = ports.filter { it.type == 26 || it.type == 7 }.filter { it.address.isNotBlank() }
        val names = usable.groupBy { it.name.trim() }
        // Bluetooth address per port name, used when a port reports no address of its own.
        val nameAddresses = names.mapValues { (_, values) -> values.map { it.address.trim().uppercase(Locale.ROOT) }.distinct().singleOrNull() }
        val visible = ports.mapNotNull { port ->
            val kind = kind(port.type)
                ?.takeUnless { it == InputKind.Phone }
                ?: return@mapNotNull null
            val radio = kind == InputKind.BluetoothLe || kind == InputKind.BluetoothCall
            // Both Bluetooth kinds share this prefix, so one device's LE and call ports get the
            // same key.
            val prefix = if (radio) "Bluetooth" else kind.name
            val name = port.name.trim().ifEmpty { kind.title }
            val address = if (radio) {
                // Without its own address, a port borrows the single address its name maps to; a
                // name with two distinct addresses maps to null, so the key gets no address.
                port.address.trim().uppercase(Locale.ROOT).ifEmpty { nameAddresses[name] ?: "" }
            } else {
                ""
            }
            val suffix = if (address.isEmpty()) "" else ":$address"
            Triple("$prefix:$name$suffix", port, kind)
        }
        // Keys missing from this snapshot are dropped, so a returning device counts as new.
        seen = {
            val current = visible.groupBy { it.first }
            // Reused keys keep their earlier number; only a new key advances the recency counter.
            current.keys.associateWith { key -> seen[key] ?: ++sequence }
        }()
        return visible.groupBy { it.first }.map { (key, values) ->
            val representative = values.sortedWith(
                compareBy<Triple<String, InputPort, InputKind>> {
                    // The LE port wins, then the lowest id: LE id 5 beats call id 3.
                    if (it.third == InputKind.BluetoothLe) 0 else 1
                }
                    .thenBy { it.second.id }
            ).first()
            val port = representative.second
            val kind = representative.third
            InputRoute(
                InputDevice(key, port.name.trim().ifEmpty { kind.title }, kind, true),
                port.id
            )
        }.sortedByDescending { seen[it.device.key] }
    }
    companion object {
        const val ECHO_REFERENCE = 28

        /**
         * update skips types that map to null; unlisted types become Other.
         */
        fun kind(type: Int): InputKind? = when (type) {
            15 -> InputKind.Phone
            3 -> InputKind.Wired
            11, 12, 22 -> InputKind.Usb
            16, 17, 18, 25 -> null
            7 -> InputKind.BluetoothCall
            26 -> InputKind.BluetoothLe
            ECHO_REFERENCE -> null
            else -> InputKind.Other
        }
        /**
         * A saved Device choice absent from routes is kept as a disconnected entry.
         */
        fun visible(routes: List<InputRoute>, choice: InputChoice): List<InputDevice> {
            val current = listOf(InputDevices.PHONE) + routes.map { it.device }
            if (choice !is InputChoice.Device || current.any { it.key == choice.key }) return current
            val prefix = choice.key.substringBefore(':')
            // A Bluetooth key can't tell LE from call, so BluetoothCall is assumed.
            val kind = if (prefix == "Bluetooth") InputKind.BluetoothCall
            else InputKind.entries.firstOrNull { it.name == prefix } ?: InputKind.Other
            return current + InputDevice(choice.key, choice.name, kind, false)
        }
    }
}
