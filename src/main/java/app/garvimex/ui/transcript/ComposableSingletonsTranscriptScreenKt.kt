/*
 * Holds fixed composable lambdas for the transcript screen: an empty slot, a thin full-width
 * progress sweep for use inside an animated-visibility block, and a usage section whose first two
 * rows depend on readiness flags in AppGraph.
 */
package app.garvimex.ui.transcript

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.ui.settings.AsrUsageRow

object ComposableSingletonsTranscriptScreenKt {
    val emptyContent: @Composable () -> Unit = {}

    /**
     * The sweep is 4 dp tall and sits 14 dp below whatever is above it.
     */
    val progressSweepContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ProgressSweep(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
                .height(4.dp),
        )
    }

    // Rows are only shown once the matching graph parts are ready.
    val usageRows: @Composable () -> Unit = {
        if (AppGraph.isUsageReady) {
            AsrUsageRow(AppGraph.usage)
        }
        if (AppGraph.isOriginalAudioReady) {
            // Unlike the two gated rows, RecordingPackRow below is drawn on every composition.
            OriginalAudioRow(AppGraph.originalAudio)
        }
        RecordingPackRow()
    }
}
