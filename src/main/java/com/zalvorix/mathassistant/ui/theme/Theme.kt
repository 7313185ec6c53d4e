package com.zalvorix.mathassistant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.zalvorix.mathassistant.R

/** MaterialTheme whose colours come from res/values/colors.xml. */
@Composable
fun MathAssistantTheme(content: @Composable () -> Unit) {
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.primary),
        onPrimary = colorResource(R.color.white),
        primaryContainer = colorResource(R.color.primary_dark),
        onPrimaryContainer = colorResource(R.color.white),
        secondary = colorResource(R.color.accent),
        onSecondary = colorResource(R.color.black),
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
