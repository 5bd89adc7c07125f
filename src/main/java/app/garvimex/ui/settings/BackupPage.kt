package app.garvimex.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.backup.AndroidBackupRepository
import app.garvimex.backup.BackupRepository
import app.garvimex.backup.LocalBackupFolderContract
import app.garvimex.backup.RemoteBackup
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatBytes
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.launch

/**
 * 数据备份页：坚果云（连接、测试、自动备份、口令、现在备份、列出并恢复）和本机文件夹（选文件夹、
 * 自动备份、现在备份、导出一份、列出并恢复）。
 */
@Composable
fun BackupPage(repository: BackupRepository, bottomPadding: Dp) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    val state by repository.state.collectAsState()
    val local by repository.local.collectAsState()
    val configured = state.account != null && state.hasPassword
    val cache = remember(repository) { BackupPageCache.forRepository(repository) }
    val cloud = cache.cloud(state.account, configured)
    val localRead = cache.local(local.folder)
    // Bumped after each read so the page recomposes with what the snapshots took in.
    var reads by remember { mutableIntStateOf(0) }
    LaunchedEffect(configured, state.lastBackupAt) {
        if (!configured) return@LaunchedEffect
        repository.cloudSummary().getOrNull()?.let { cloud.acceptSummary(Result.success(it)) }
        cloud.acceptBackups(repository.remoteBackups())
        reads++
    }
    LaunchedEffect(local.folder, local.lastAt) {
        if (local.folder == null) return@LaunchedEffect
        repository.localSummary().getOrNull()?.let { localRead.acceptSummary(Result.success(it)) }
        localRead.acceptBackups(repository.localBackups())
        reads++
    }
    // Reading the counter here ties the snapshots' contents to it.
    val cloudBackups = reads.let { cloud.backups?.getOrNull() }
    val localBackups = reads.let { localRead.backups?.getOrNull() }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    val testResult = remember { mutableStateOf<Result<String>?>(null) }
    val testing = remember { mutableStateOf(false) }
    val localMessage = remember { mutableStateOf<String?>(null) }
    // The backup picked for restoring, with the call that restores it.
    var restoreTarget by remember { mutableStateOf<Pair<RemoteBackup, suspend (String?) -> Result<Unit>>?>(null) }
    val pickFolder = rememberLauncherForActivityResult(LocalBackupFolderContract()) { uri -> uri?.let(repository::setLocalFolder) }
    val exportTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { exportLocalBackup(repository, it, localMessage) } }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        RsCard {
            val success = latestBackupSuccess(reads.let { cloud.summary }, state.lastBackupAt, state.lastBackupBytes)
            Text("坚果云", style = RsType.headline, color = c.text)
            Status(backupHeadline(false, configured, state.running, success.at, state.lastError), success.at, success.uploadedBytes, state.lastError)
            if (!configured) {
                SheetInput(account, "坚果云账号（邮箱）") { account = it }
                Spacer(Modifier.height(8.dp))
                SheetInput(password, "应用密码（在坚果云的安全选项里生成）") { password = it }
                Spacer(Modifier.height(10.dp))
                ActionButton("连接", ActionKind.Primary, enabled = account.isNotBlank() && password.isNotBlank()) {
                    repository.saveCredentials(account.trim(), password.trim())
                    password = ""
                }
            } else {
                Text(state.account.orEmpty(), style = RsType.subhead, color = c.textSecondary)
                Switch("每天自动备份", state.enabled, repository::setEnabled)
                Keep(state.keep, repository::setKeep)
                SheetInput(passphrase, if (state.encrypted) "已加密；填新口令可更换" else "备份口令（可选，留空不加密）") { passphrase = it }
                Spacer(Modifier.height(8.dp))
                ActionButton("保存口令", ActionKind.Secondary, enabled = passphrase.isNotBlank()) {
                    repository.setEncryption(passphrase)
                    passphrase = ""
                }
                Spacer(Modifier.height(8.dp))
                ActionButton(if (state.running) "正在备份…" else "现在备份", ActionKind.Primary, enabled = !state.running) {
                    repository.backupNow()
                }
                Spacer(Modifier.height(8.dp))
                ActionButton(if (testing.value) "正在测试…" else "测试连接", ActionKind.Secondary, enabled = !testing.value) {
                    testing.value = true
                    scope.launch { runBackupTest(repository, testResult, testing) }
                }
                testResult.value?.let { r ->
                    Text(
                        r.getOrNull() ?: r.exceptionOrNull()?.message ?: "没连上",
                        style = RsType.caption, color = if (r.isSuccess) c.good else c.critical,
                    )
                }
                Spacer(Modifier.height(8.dp))
                ActionButton("断开坚果云", ActionKind.Danger) { repository.clearCredentials() }
            }
            Backups(cloudBackups) { b -> restoreTarget = b to { p -> repository.restore(b.name, p) } }
        }

        RsCard {
            val success = latestBackupSuccess(reads.let { localRead.summary }, local.lastAt, local.lastBytes)
            Text("本机文件夹", style = RsType.headline, color = c.text)
            Status(backupHeadline(true, local.folder != null, local.running, success.at, local.lastError), success.at, success.uploadedBytes, local.lastError)
            Text(local.folder ?: "还没选文件夹", style = RsType.subhead, color = c.textSecondary)
            Spacer(Modifier.height(8.dp))
            ActionButton(if (local.folder == null) "选择文件夹" else "换个文件夹", ActionKind.Secondary) { pickFolder.launch(null) }
            if (local.folder != null) {
                Switch("每天自动备份到这里", local.auto, repository::setLocalAuto)
                Keep(local.keep, repository::setLocalKeep)
                ActionButton(if (local.running) "正在备份…" else "现在备份到文件夹", ActionKind.Primary, enabled = !local.running) {
                    repository.backupLocalNow()
                }
            }
            Spacer(Modifier.height(8.dp))
            ActionButton("导出一份备份文件", ActionKind.Secondary) { exportTo.launch("garvimex-backup.zip") }
            localMessage.value?.let { Text(it, style = RsType.caption, color = c.textSecondary) }
            Backups(localBackups) { b -> restoreTarget = b to { p -> repository.restoreLocal(b.name, p) } }
        }

        restoreTarget?.let { (backup, restore) -> RestoreCard(backup, restore) }
    }
}

@Composable
private fun ColumnScope.Status(headline: String, at: Long?, bytes: Long?, error: String?) {
    val c = Rs.colors
    Text(
        headline + (at?.let { " · " + formatStamp(it) } ?: "") + (bytes?.let { " · " + formatBytes(it) } ?: ""),
        style = RsType.subhead, color = c.textSecondary, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
    error?.let { Text(it, style = RsType.caption, color = c.critical, modifier = Modifier.padding(bottom = 8.dp)) }
}

@Composable
private fun Switch(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = RsType.body, color = Rs.colors.text, modifier = Modifier.weight(1f))
        Toggle(on, onChange)
    }
}

/** How many backups a place keeps, from the counts the repository accepts. */
@Composable
private fun Keep(count: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
        Text("保留", style = RsType.body, color = Rs.colors.text, modifier = Modifier.weight(1f))
        AndroidBackupRepository.KEEP.forEach { n -> Pill("$n 份", filled = n == count) { onChange(n) } }
    }
}

/** The backups a place holds, newest first; a tap picks one for restoring. */
@Composable
private fun Backups(list: List<RemoteBackup>?, onPick: (RemoteBackup) -> Unit) {
    if (list.isNullOrEmpty()) return
    val c = Rs.colors
    Text("已有的备份", style = RsType.section, color = c.textSecondary, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
    list.sortedByDescending { it.at }.forEach { b ->
        Text(
            formatStamp(b.at) + " · " + formatBytes(b.bytes) + (if (b.encrypted) " · 已加密" else ""),
            style = RsType.body, color = c.text,
            modifier = Modifier.fillMaxWidth().springClick { onPick(b) }.padding(vertical = 8.dp),
        )
    }
}

/** Restores the picked backup after a second tap, asking for the passphrase when it needs one. */
@Composable
private fun RestoreCard(backup: RemoteBackup, restore: suspend (String?) -> Result<Unit>) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    var pass by remember(backup) { mutableStateOf("") }
    val needPass = remember(backup) { mutableStateOf(backup.encrypted) }
    val restoreError = remember(backup) { mutableStateOf<String?>(null) }
    val restoring = remember(backup) { mutableStateOf(false) }
    val confirm = remember(backup) { mutableStateOf(false) }
    RsCard {
        Text("恢复 " + formatStamp(backup.at) + " 的备份", style = RsType.headline, color = c.text)
        Text("恢复会替换手机上现在的数据。", style = RsType.caption, color = c.textSecondary, modifier = Modifier.padding(vertical = 6.dp))
        if (needPass.value) {
            SheetInput(pass, "备份口令") { pass = it }
            Spacer(Modifier.height(8.dp))
        }
        restoreError.value?.let { Text(it, style = RsType.caption, color = c.critical, modifier = Modifier.padding(bottom = 8.dp)) }
        ActionButton(
            when {
                restoring.value -> "正在恢复…"
                confirm.value -> "确定恢复？再点一次"
                else -> "恢复这份"
            },
            ActionKind.Danger,
            enabled = !restoring.value,
        ) {
            if (!confirm.value) confirm.value = true
            else {
                restoring.value = true
                restoreError.value = null
                scope.launch { runRestore(restore, pass, needPass, restoreError, restoring, confirm) }
            }
        }
    }
}
