/*
 * Navigation destination content as a composable lambda on AnimatedContentScope; it ignores the
 * NavBackStackEntry and shows ProgressScreen.
 */
package com.zalvorix.mathassistant.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zalvorix.mathassistant.ui.screens.progress.ProgressScreen

val AppNavigationProgressLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProgressScreen()
}
