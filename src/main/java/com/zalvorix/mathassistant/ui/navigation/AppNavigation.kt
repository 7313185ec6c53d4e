package com.zalvorix.mathassistant.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalvorix.mathassistant.data.UserManager
import com.zalvorix.mathassistant.ui.screens.login.LoginScreen
import com.zalvorix.mathassistant.ui.screens.profile.ProfileScreen

private val bottomNavItems = listOf(
    BottomNavItem(Screen.Chat, "对话", Icons.Filled.Home),
    BottomNavItem(Screen.Progress, "学习进度", Icons.Filled.Star),
    BottomNavItem(Screen.Profile, "我的", Icons.Filled.Person),
)

@Composable
fun AppNavigation() {
    val context = LocalContext.current
    val navController = rememberNavController()
    val startRoute = remember { if (UserManager.isLoggedIn(context)) Screen.Chat.route else Screen.Login.route }
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    Scaffold(bottomBar = {
        if (currentRoute != null && currentRoute != Screen.Login.route) {
            NavigationBar {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.screen.route,
                        onClick = {
                            navController.navigate(item.screen.route) {
                                popUpTo(Screen.Chat.route)
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) },
                    )
                }
            }
        }
    }) { padding ->
        NavHost(navController, startDestination = startRoute, modifier = Modifier.padding(padding)) {
            composable(Screen.Chat.route, content = AppNavigationChatLambda)
            composable(Screen.Progress.route, content = AppNavigationProgressLambda)
            composable(Screen.Profile.route) {
                ProfileScreen(onLogout = {
                    navController.navigate(Screen.Login.route) { popUpTo(navController.graph.id) { inclusive = true } }
                })
            }
            composable(Screen.Login.route) {
                LoginScreen(onLoginSuccess = {
                    navController.navigate(Screen.Chat.route) { popUpTo(Screen.Login.route) { inclusive = true } }
                })
            }
        }
    }
}
