/*
 * Closed set of navigation destinations, each a singleton carrying its route string.
 */
package com.zalvorix.mathassistant.ui.navigation

sealed class Screen(val route: String) {
    object Chat : Screen("chat")
    object Progress : Screen("progress")
    object Profile : Screen("profile")
    object Login : Screen("login")
}
