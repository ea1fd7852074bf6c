/*
 * Builds the settings list from PurchaseViewModel's Pro flag and credit count, each collected as
 * Compose state. Rows either navigate to Purchase, call restorePurchases on the view model, or
 * start an outside activity to share or rate the app using this package's name. Messages the view
 * model sets in alertMessage show in a dialog, the same way as on the purchase screen.
 */
package com.app.aiimglarger.presentation.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.purchase.PurchaseViewModel

/**
 * Settings: Pro status or the credits left with the way to Purchase, restore, and sharing or
 * rating the app. As MainScreen's tab it has no back button.
 */
@Composable
fun SettingsScreen(
    onBack: (() -> Unit)? = null,
    onNavigateToPurchase: () -> Unit = {},
    viewModel: PurchaseViewModel = hiltViewModel()
) {
    // The local context supplies the package name for both store links and starts the share and
    // rate activities.
    val context = LocalContext.current
    val hasPurchase by viewModel.hasPurchase.collectAsState()
    val credits by viewModel.credits.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The back arrow appears only when a caller passes onBack; with the default null no arrow
        // is shown.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
            }
        }
        // A Pro member gets one row that opens Purchase; anyone else gets a plain credits row with
        // no click action plus an upgrade row that opens Purchase.
        if (hasPurchase) {
            SettingsRow(stringResource(R.string.label_pro_member), onClick = onNavigateToPurchase)
        } else {
            SettingsRow("Credits: $credits")
            SettingsRow(stringResource(R.string.btn_upgrade_to_pro), onClick = onNavigateToPurchase)
        }
        SettingsRow(stringResource(R.string.btn_restore), onClick = viewModel::restorePurchases)
        SettingsRow(stringResource(R.string.settings_share_the_app)) {
            // Plain-text share of the app's store page built from packageName; the chooser is
            // given a null title, so the system's default title shows.
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${context.packageName}")
            }
            context.startActivity(Intent.createChooser(share, null))
        }
        SettingsRow(stringResource(R.string.settings_rate_the_app)) {
            // Tries the market scheme first; if no installed app handles it, startActivity throws
            // ActivityNotFoundException and the web page of the same listing opens instead.
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            try {
                context.startActivity(market)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
                )
            }
        }
    }

    alertMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::clearAlertMessage,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = viewModel::clearAlertMessage) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}

@Composable
private fun SettingsRow(text: String, onClick: (() -> Unit)? = null) {
    // Clipping before background rounds the grey fill; clickable comes before padding, so the
    // whole padded row reacts to taps, and rows without onClick get no click handling at all.
    Text(
        text = text,
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1C1C1E))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp)
    )
}
