/*
 * Pairs a Screen destination with its bottom bar label and icon.
 */
package com.zalvorix.mathassistant.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector
)
