package app.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.ui.today.ModelCard

/**
 * 整理模型页：服务商与密钥、服务商列表、余额、整理时机、用量。余额和用量在各自的仓库就绪后才出现。
 */
@Composable
fun ModelPage(settings: AndroidDigestSettings, bottomPadding: Dp) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ModelCard(settings)
        ProvidersCard(settings)
        if (AppGraph.isLlmBalanceReady) BalanceCard(AppGraph.llmBalance, settings)
        DigestTimingCard(settings)
        if (AppGraph.isUsageReady) LlmUsageCard(AppGraph.usage)
    }
}
