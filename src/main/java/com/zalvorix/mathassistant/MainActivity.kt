/*
 * Shows the app's Compose navigation inside its theme and checks once for an update, holding any
 * result in composable state. While that state is non-null, UpdateDialog is shown alongside the
 * navigation until dismissed.
 */
package com.zalvorix.mathassistant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalvorix.mathassistant.data.AppUpdateChecker
import com.zalvorix.mathassistant.ui.navigation.AppNavigation
import com.zalvorix.mathassistant.ui.screens.update.UpdateDialog
import com.zalvorix.mathassistant.ui.theme.MathAssistantTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MathAssistantTheme {
                // The remember call keeps the value across recompositions only, so recreating the
                // activity starts from null and the check runs again.
                var updateInfo by remember { mutableStateOf<AppUpdateChecker.UpdateInfo?>(null) }
                // Keyed on Unit, this effect runs once on entering composition; a null result
                // leaves the state untouched.
                LaunchedEffect(Unit) {
                    val info = AppUpdateChecker.checkUpdate(this@MainActivity)
                    if (info != null) updateInfo = info
                }
                AppNavigation()
                // The dialog is composed only while updateInfo is non-null; onDismiss sets it back
                // to null, which removes the dialog.
                updateInfo?.let { info ->
                    UpdateDialog(
                        info = info,
                        onDismiss = { updateInfo = null },
                        onRequestInstallPermission = {
                            AppUpdateChecker.requestInstallPermission(this@MainActivity)
                        }
                    )
                }
            }
        }
    }
}
