/*
 * Suspends while animating a splash progress value linearly up to 1 over 4000 ms, the same span
 * hideSplashAfterDelay waits.
 */
package com.example.myapplicationgemini

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashProgress(progress: Animatable<Float, AnimationVector1D>) {
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 4000,
            easing = LinearEasing
        )
    )
}
