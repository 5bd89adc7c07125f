package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.shellBottomPadding
import app.garvimex.ui.theme.RsColors

// Pull-to-refresh content of the agent roster: the scrolling agent list inside the safe-drawing area,
// padded at the bottom so the last item clears the app shell.
@Composable
fun BoxScope.AgentRosterRefreshContent(
    colors: RsColors,
    listState: LazyListState,
    onReload: () -> Unit,
    rosterState: AgentRosterState,
    store: YuBanAgentStore,
    onAgentAction: (Any) -> Unit,
    primaryState: MutableState<Any?>,
    onSecondaryAction: (Any) -> Unit,
    secondaryState: MutableState<Any?>,
) {
    // Background is applied before the insets padding, so the colour also fills behind the system
    // bars while the items stay inside the safe-drawing area. The bottom content padding scrolls
    // with the list rather than clipping it. For example, a 56.dp shellBottomPadding gives 96.dp,
    // so the last item can scroll fully above the shell.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp + shellBottomPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Roster items are built by the list content declared with the rest of the screen.
        agentRosterItems(rosterState, onReload, store, onAgentAction, primaryState, secondaryState, onSecondaryAction)
    }
}
