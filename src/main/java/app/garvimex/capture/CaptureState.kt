package app.garvimex.capture

/** Foreground-service capture state. */
enum class CaptureState { Stopped, Listening, Recording, Paused, MicBusy, NoPermission }
