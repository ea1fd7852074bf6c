package com.app.aiimglarger.presentation.settings

import androidx.compose.runtime.Composable

// Temporary placeholder until the Settings issue builds this screen.
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onNavigateToPurchase: () -> Unit = {}
) {
}
