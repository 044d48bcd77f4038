package com.example.myapplicationgemini

import androidx.compose.ui.graphics.Color

/**
 * A data class, so variants come from copy(); author, subTextColor, description and useMusicIcon
 * are optional.
 */
data class AppSkin(
    val name: String,
    val author: String = "AI Gemini",
    val screenBackground: Color,
    val panelBackground: Color,
    val panelBorder: Color,
    val accentColor: Color,
    val textColor: Color,
    val subTextColor: Color = textColor.copy(alpha = 0.7f),
    val winampGradient: List<Color>,
    val keyboardBackground: Color,
    val statusLedColor: Color,
    val description: String = author,
    val useMusicIcon: Boolean = true
)
