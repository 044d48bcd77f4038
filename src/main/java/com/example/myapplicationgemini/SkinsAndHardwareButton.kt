/*
 * Defines six fixed color themes as AppSkin values, gathers them in one list for selection, and
 * provides a clickable button composable that takes its frame and gradient colors from whichever
 * skin the caller passes. The button reads only panelBackground and panelBorder from the skin. Its
 * icon color comes from the separate tint parameter, so a skin change does not recolor the icon.
 */
package com.example.myapplicationgemini

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * In this skin textColor and accentColor share one value, and the winampGradient has three stops.
 * Some other skins use two.
 */
val ClassicSkin = AppSkin(
    name = "Klasyczny Grafit",
    screenBackground = Color(0xFF080808),
    panelBackground = Color(0xFF151A20),
    panelBorder = Color(0xFF2A3038),
    textColor = Color(0xFFC5C13D),
    accentColor = Color(0xFFC5C13D),
    keyboardBackground = Color.Gray,
    winampGradient = listOf(Color.Red, Color.Yellow, Color.Green),
    statusLedColor = Color(0xFF2A3038)
)

/**
 * Cyan at 60% alpha makes the keyboard background semi-transparent, so whatever is drawn beneath
 * it shows through. Unlike the other skins, statusLedColor here matches panelBackground rather
 * than panelBorder.
 */
val ModernSkin = AppSkin(
    name = "Szalony Cyjan",
    screenBackground = Color.Black,
    panelBackground = Color(0xFF1A1A1A),
    panelBorder = Color(0xFF333333),
    textColor = Color(0xFF00E5FF),
    accentColor = Color(0xFF00E5FF),
    keyboardBackground = Color(0xFF00E5FF).copy(alpha = 0.6f),
    winampGradient = listOf(Color(0xFF00E5FF), Color(0xFF00838F)),
    statusLedColor = Color(0xFF1A1A1A)
)

val ToxicFrogSkin = AppSkin(
    name = "Wściekły Poranek",
    screenBackground = Color(0xFF051A05),
    panelBackground = Color(0xFF0D2B0D),
    panelBorder = Color(0xFF1E4D1E),
    textColor = Color(0xFF39FF14),
    accentColor = Color(0xFF39FF14),
    keyboardBackground = Color(0xFFADFF2F),
    winampGradient = listOf(Color(0xFF39FF14), Color(0xFF006400)),
    statusLedColor = Color(0xFF1E4D1E)
)

/**
 * In this skin accentColor differs from textColor, so anything drawn with the accent looks lighter
 * than plain text.
 */
val BloodMoonSkin = AppSkin(
    name = "Krwawy Księżyc",
    screenBackground = Color(0xFF1A0505),
    panelBackground = Color(0xFF2B0D0D),
    panelBorder = Color(0xFF4D1E1E),
    textColor = Color(0xFFFF0000),
    accentColor = Color(0xFFFF4D4D),
    keyboardBackground = Color(0xFF8B0000),
    winampGradient = listOf(Color.Red, Color(0xFF440000)),
    statusLedColor = Color(0xFF4D1E1E)
)

val DeepSpaceSkin = AppSkin(
    name = "Głęboka Pustka",
    screenBackground = Color(0xFF05051A),
    panelBackground = Color(0xFF0D0D2B),
    panelBorder = Color(0xFF1E1E4D),
    textColor = Color(0xFF7B68EE),
    accentColor = Color(0xFFE6E6FA),
    keyboardBackground = Color(0xFF483D8B),
    winampGradient = listOf(Color(0xFFE6E6FA), Color(0xFF483D8B), Color(0xFF000080)),
    statusLedColor = Color(0xFF1E1E4D)
)

val GoldenDesertSkin = AppSkin(
    name = "Złoty Piasek Castoramy",
    screenBackground = Color(0xFF1A1505),
    panelBackground = Color(0xFF2B250D),
    panelBorder = Color(0xFF4D451E),
    textColor = Color(0xFFFFD700),
    accentColor = Color(0xFFFFD700),
    keyboardBackground = Color(0xFFDAA520),
    winampGradient = listOf(Color(0xFFFFD700), Color(0xFF8B4513)),
    statusLedColor = Color(0xFF4D451E)
)

/**
 * A skin absent from this list is never offered by code that iterates it. The list order decides
 * each skin's index, with ClassicSkin at position 0.
 */
val AllSkins = listOf(ClassicSkin, ModernSkin, ToxicFrogSkin, BloodMoonSkin, DeepSpaceSkin, GoldenDesertSkin)

// Square button with a rounded frame and a dark gradient, showing a centered icon.
@Composable
fun HardwareButton(
    icon: ImageVector,
    onClick: () -> Unit,
    skin: AppSkin,
    size: Dp = 50.dp,
    width: Dp = size,
    height: Dp = size,
    iconSize: Dp = 24.dp,
    tint: Color = Color.White
) {
    // Width and height both default to size, so passing only size gives a square. Clipping comes
    // before background and clickable, so both the gradient and the click ripple stay inside the
    // 4dp rounded corners. The border is drawn with the same shape. The gradient runs from the
    // skin's panel background at 90% alpha at the top to black at the bottom.
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(4.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        skin.panelBackground.copy(alpha = 0.9f),
                        Color.Black
                    )
                )
            )
            .border(1.dp, skin.panelBorder, RoundedCornerShape(4.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The icon size is independent of the button size. With the defaults, a 24dp icon in a
        // 50dp box leaves (50 − 24) / 2 = 13dp on each side.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint
        )
    }
}
