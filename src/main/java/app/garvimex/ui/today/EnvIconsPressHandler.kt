package app.garvimex.ui.today

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

import app.garvimex.envsound.EnvSpan

/** Waits until the press ends, then clears the lit span. */
internal suspend fun PressGestureScope.awaitEnvIconPress(offset: Offset, onLit: (EnvSpan?) -> Unit) { tryAwaitRelease(); onLit(null) }
