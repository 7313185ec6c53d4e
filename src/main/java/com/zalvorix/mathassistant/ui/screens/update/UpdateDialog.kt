package com.zalvorix.mathassistant.ui.screens.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvorix.mathassistant.data.AppUpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun UpdateDialog(
    info: AppUpdateChecker.UpdateInfo,
    onDismiss: () -> Unit,
    onRequestInstallPermission: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!downloading) onDismiss() },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(info.releaseNotes)
                if (downloading) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("正在下载…")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !downloading, onClick = {
                if (!context.packageManager.canRequestPackageInstalls()) {
                    onRequestInstallPermission()
                } else {
                    downloading = true
                    error = null
                    scope.launch(Dispatchers.Main) {
                        try {
                            AppUpdateChecker.downloadAndInstall(context, info)
                        } catch (e: Exception) {
                            error = "下载失败：${e.message}"
                        } finally {
                            downloading = false
                        }
                    }
                }
            }) { Text("立即更新") }
        },
        dismissButton = { TextButton(enabled = !downloading, onClick = onDismiss) { Text("以后再说") } },
    )
}
