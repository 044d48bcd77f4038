package com.example.myapplicationgemini

import androidx.compose.ui.graphics.Color

/**
 * A data class, so variants come from copy(); author and useMusicIcon are optional.
 */
data class AppSkin(
    val name: String,
    val author: String = "AI Gemini",
    val mainBackground: Color,
    val panelBackground: Color,
    val panelBorder: Color,
    val accentColor: Color,
    val textColor: Color,
    val subTextColor: Color,
    val visualizerColors: List<Color>,
    val buttonColor: Color,
    val useMusicIcon: Boolean = true
)
