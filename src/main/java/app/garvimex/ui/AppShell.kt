/*
 * Hosts a set of labeled tab screens, crossfading to the selected one, and overlays a floating
 * pill tab bar, a player bar, an export capsule, an undo bar and several modal sheets. Which tab
 * is shown comes from saved state, the `request` argument and the `ShellNav.request` flow, and all
 * three write the same index. Each tab keeps its own saveable state under its index. Reselecting
 * the current tab bumps a per-tab counter exposed through `LocalTabReselect`. The tab content is
 * the haze source and `TabBar` applies the haze effect, so the bar blurs whatever lies beneath it.
 */
package app.garvimex.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.garvimex.AppGraph
import app.garvimex.ui.importer.ImportRecordSheet
import app.garvimex.ui.redo.RedoJobSheet
import app.garvimex.ui.redo.RedoUi
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.today.EventSheet
import app.garvimex.ui.today.UndoBar
import app.garvimex.ui.transcript.ExportCapsule
import app.garvimex.ui.transcript.ExportJobSheet
import app.garvimex.ui.transcript.ExportUi
import app.garvimex.ui.transcript.LinePlayer
import app.garvimex.ui.transcript.PlayerBar
import app.garvimex.ui.transcript.PlayerNav
import app.garvimex.ui.verify.springClick
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/**
 * Each `tabs` entry pairs a label with its content. The first component of `request` is a tab
 * index. Because the effect below is keyed on the whole pair, sending (2, 5) and later (2, 6)
 * selects tab 2 both times, even if the user moved away in between.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppShell(
    tabs: List<Pair<String, @Composable () -> Unit>>,
    request: Pair<Int, Long>? = null,
) {
    val colors = Rs.colors

    // `rememberSaveable` keeps the selected index across configuration changes and saved-state
    // restoration.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // Runs on entry and whenever the pair changes. A null request leaves the current tab alone.
    LaunchedEffect(request) { request?.let { tab.intValue = it.first } }
    val navRequest by ShellNav.request.collectAsState()
    // External navigation uses the same rule: only the first component of the emitted value is
    // used as the tab index.
    LaunchedEffect(navRequest) { navRequest?.let { tab.intValue = it.first } }

    // Holds saved state per tab index, so a tab's remembered state survives while it is out of
    // composition.
    val holder = rememberSaveableStateHolder()

    // One reselect counter per tab, all starting at 0. The list is rebuilt, and so reset to zeros,
    // when the tab count changes.
    val tabReselect = remember(tabs.size) { mutableStateListOf(*Array(tabs.size) { 0 }) }
    val haptics = LocalHapticFeedback.current
    // Recomputed only when the tab count changes, not when label text changes.
    val labels = remember(tabs.size) { tabs.map { it.first } }

    val hazeState = rememberHazeState()
    // While the soft keyboard is shown, the tab bar and its fade are left out entirely.
    val keyboardVisible = WindowInsets.isImeVisible

    Box(Modifier.fillMaxSize().background(colors.background)) {
        // Crossfades over 200 ms when the index changes. Marking this as the haze source is what
        // lets `TabBar` blur the content.
        Crossfade(
            tab.intValue,
            modifier = Modifier.hazeSource(hazeState),
            animationSpec = tween(200),
            label = "tab",
        ) { currentTab ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // Caps content width on wide screens; the TopCenter parent centers the capped
                // column.
                Box(Modifier.widthIn(max = MaxContentWidth).fillMaxSize()) {
                    // Keyed by index, so switching from tab 0 to tab 1 and back restores tab 0's
                    // saveable state.
                    holder.SaveableStateProvider(currentTab) {
                        // `getOrElse` yields 0 when the index has no counter, so an out-of-range
                        // index never throws here.
                        CompositionLocalProvider(
                            LocalTabReselect provides tabReselect.getOrElse(currentTab) { 0 },
                        ) {
                            tabs[currentTab].second()
                        }
                    }
                }
            }
        }
        // The scrim and the bar are hidden together, so neither appears without the other.
        if (!keyboardVisible) {
            // The scrim is transparent at the top, 88% background at 45% of its height and opaque
            // at the bottom, so content fades out behind the bar. Its height is `ShellFadeHeight`
            // plus the navigation bar inset.
            Column(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to colors.background.copy(alpha = 0f),
                            0.45f to colors.background.copy(alpha = 0.88f),
                            1f to colors.background,
                        ),
                    ),
            ) {
                Box(Modifier.height(ShellFadeHeight))
                Box(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
            TabBar(
                labels = labels,
                selected = tab.intValue,
                onSelect = { next ->
                    // Tapping the selected tab again signals a reselect to its content.
                    if (next == tab.intValue) {
                        // Each reselect provides a new value, for example 0, then 1, then 2, so
                        // content that observes `LocalTabReselect` can react to every tap.
                        tabReselect[next] = tabReselect[next] + 1
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    } else tab.intValue = next
                },
                haze = hazeState,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // The player sits 8 dp above the shell's bottom padding.
        PlayerBar(8.dp + shellBottomPadding)
        Box(
            Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            // When `LinePlayer` is active, the capsule is lifted an extra 76 dp to clear the
            // player, giving 26 dp plus 76 dp plus the shell padding.
            val exportCapsuleHeight = 26.dp + shellBottomPadding + (if (LinePlayer.active) 76.dp else 0.dp)
            ExportCapsule(exportCapsuleHeight)
        }
        // While memory is not ready, nothing is drawn and `openEvent` stays set.
        PlayerNav.openEvent?.let { event ->
            if (AppGraph.isMemoryReady) {
                EventSheet(
                    ev = event,
                    memory = AppGraph.memory,
                    onDismiss = { PlayerNav.openEvent = null },
                )
            }
        }
        // From the import sheet, choosing an event sets `openEvent`, which drives the event sheet
        // above; the import sheet itself stays open.
        PlayerNav.openImport?.let { importRecord ->
            ImportRecordSheet(
                id = importRecord,
                onOpenEvent = { event -> PlayerNav.openEvent = event },
                onDismiss = { PlayerNav.openImport = null },
            )
        }
        // Each sheet here is shown while its global job id is non-null, and it clears that id on
        // dismiss.
        ExportUi.openJob?.let { job ->
            ExportJobSheet(
                jobId = job,
                onDismiss = { ExportUi.openJob = null },
            )
        }
        // The undo bar shares the same bottom padding as the other overlays, so they line up.
        UndoBar.Host(bottomPadding = shellBottomPadding)
        RedoUi.openJob?.let { job ->
            RedoJobSheet(
                jobId = job,
                onDismiss = { RedoUi.openJob = null },
            )
        }
        // Stops line playback when the lifecycle reaches ON_STOP, typically when the app leaves
        // the foreground.
        LifecycleEventEffect(Lifecycle.Event.ON_STOP) { LinePlayer.stop() }
    }
}

/**
 * Draws a pill-shaped row of tab labels over a blurred, tinted background and reports taps by
 * index through `onSelect`.
 */
@Composable
private fun TabBar(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    haze: HazeState,
    modifier: Modifier,
) {
    val colors = Rs.colors
    // The border is brighter at the top and fades downward. It is much stronger in light theme
    // (0.95 to 0.35 alpha) than in dark theme (0.22 to 0.05).
    val borderBrush = if (colors.isDark) {
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f)),
        )
    } else {
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.95f), Color.White.copy(alpha = 0.35f)),
        )
    }
    // The insets and the 14 dp padding come before the shadow and clip, so the shadow and clip
    // follow the pill itself rather than the padded area. The shadow is off in dark theme.
    Box(
        modifier = modifier
            .testTag("yuban-tab-bar")
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 14.dp)
            .shadow(
                elevation = if (colors.isDark) 0.dp else 20.dp,
                shape = CircleShape,
                ambientColor = colors.shadow,
                spotColor = colors.shadow,
            )
            .clip(CircleShape),
    ) {
        // `matchParentSize` makes this layer take the size of the Row below without affecting
        // measurement. It blurs the haze source with a 22 dp radius and a card tint;
        // `fallbackTint` applies where blur is unavailable, and a `noiseFactor` of 0 disables
        // grain.
        Box(
            modifier = Modifier.matchParentSize().hazeEffect(haze) {
                blurRadius = 22.dp
                backgroundColor = colors.background
                tints = listOf(HazeTint(colors.card.copy(alpha = if (colors.isDark) 0.62f else 0.78f)))
                fallbackTint = HazeTint(colors.card.copy(alpha = 0.96f))
                noiseFactor = 0f
            }.border(1.dp, borderBrush, CircleShape),
        )
        val density = LocalDensity.current
        @Suppress("DEPRECATION") val screenWidthDp = LocalConfiguration.current.screenWidthDp
        // Tighter tab padding for many tabs or narrow screens.
        val tabHorizontalPadding =
            when {
                // For example, six tabs on a 340 dp screen give 7 dp; five tabs on the same screen
                // give 9 dp.
                labels.size >= 6 && screenWidthDp < 360 -> 7.dp
                labels.size >= 6 -> 10.dp
                screenWidthDp < 360 -> 9.dp
                else -> 13.dp
            }
        // Caps the font scale so labels keep fitting in the bar.
        CompositionLocalProvider(LocalDensity provides Density(density.density, minOf(density.fontScale, 1.15f))) {
            val inner = Modifier.padding(5.dp)
            Row(
                modifier = inner,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                labels.forEachIndexed { i, label ->
                    val isSelected = i == selected
                    // Unselected tabs animate to the same color at alpha 0, so the highlight fades
                    // in and out rather than shifting hue.
                    val background by animateColorAsState(
                        targetValue = if (isSelected) colors.accentSoft else colors.accentSoft.copy(alpha = 0f),
                        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                        label = "tabBg",
                    )
                    // Uses the default animation spec, unlike the background's
                    // medium-low-stiffness spring.
                    val foreground by animateColorAsState(if (isSelected) colors.accent else colors.textSecondary, label = "tabFg")
                    // Clipping before `background` keeps the highlight circular. `springClick`
                    // comes before the padding, so the whole padded area is tappable.
                    Box(
                        modifier = Modifier.clip(CircleShape).background(background)
                            .springClick { onSelect(i) }
                            .padding(horizontal = tabHorizontalPadding, vertical = 10.dp),
                    ) {
                        // No wrapping and a single line keep each label on one row inside the
                        // pill.
                        Text(
                            text = label,
                            color = foreground,
                            softWrap = false,
                            maxLines = 1,
                            style = RsType.headline,
                        )
                    }
                }
            }
        }
    }
}
