package app.garvimex.ui.voiceprint

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// 离开页面时停掉正在试听的声纹
internal fun DisposableEffectScope.stopSampleOnDispose(): DisposableEffectResult =
    onDispose { SamplePlayer.stop() }
