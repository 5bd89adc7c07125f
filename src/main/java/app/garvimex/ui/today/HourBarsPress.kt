package app.garvimex.ui.today

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Shade the bar under the finger while held; clear it on release. */
internal suspend fun PressGestureScope.awaitHourBarsPress(offset: Offset, hover: MutableState<Int?>) { tryAwaitRelease(); hover.value = null }
