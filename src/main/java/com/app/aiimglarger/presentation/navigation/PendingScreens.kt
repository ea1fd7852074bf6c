package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.runtime.Composable

// Temporary placeholders for the routes that later issues bring in; each goes with its issue.
@Composable
fun BeautyScreen(onBack: () -> Unit, pendingImageUri: Uri?) {}

