package app.garvimex.audio

data class InputSnapshot(
    val choice: InputChoice,
    /** Every input deliverable right now. */
    val routes: List<InputRoute>,
) {
    /** Resolve the user's choice to a route, falling back to the phone. */
    fun selected(): InputRoute = when (val c = choice) {
        InputChoice.Phone -> InputRoute(InputDevices.PHONE)
        // Auto takes the first deliverable route, so the order of [routes] decides which external
        // input wins. An empty list means the phone.
        InputChoice.AutoExternal -> routes.firstOrNull() ?: InputRoute(InputDevices.PHONE)
        // An absent key falls back to the phone rather than failing: the pref can name
        // a device that's just not plugged in this minute.
        is InputChoice.Device -> routes.firstOrNull { it.device.key == c.key }
            ?: InputRoute(InputDevices.PHONE)
    }
}
