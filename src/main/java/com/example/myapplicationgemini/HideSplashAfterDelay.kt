/*
 * Waits 4000 ms, then sets the given splash flag to false.
 */
package com.example.myapplicationgemini

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideSplashAfterDelay(showSplash: MutableState<Boolean>) {
    delay(4000)
    showSplash.value = false
}
