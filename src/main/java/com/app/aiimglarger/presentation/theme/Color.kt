package com.app.aiimglarger.presentation.theme

import androidx.compose.ui.graphics.Color

// iOS-style dark palette used across the screens.
val BackgroundDark = Color(0xFF000000)
val PrimaryBlue = Color(0xFF3478F6)
val SystemGray5Dark = Color(0xFF2C2C2E)
