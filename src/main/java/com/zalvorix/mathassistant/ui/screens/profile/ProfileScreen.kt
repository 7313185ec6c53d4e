package com.zalvorix.mathassistant.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalvorix.mathassistant.data.UserManager

@Composable
fun ProfileScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    val info = remember { UserManager.getUserInfo(context) }
    val role = remember { UserManager.getUserRole(context) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(info?.realName ?: "未登录", style = MaterialTheme.typography.headlineSmall)
        Text("用户ID：${info?.userId ?: "-"}")
        Text("学生：${info?.studentName ?: "-"}（${info?.studentId ?: "-"}）")
        Text("身份：${if (role == "TEACHER") "老师" else "家长"}")
        Button(onClick = {
            UserManager.logout(context)
            onLogout()
        }) { Text("退出登录") }
    }
}
