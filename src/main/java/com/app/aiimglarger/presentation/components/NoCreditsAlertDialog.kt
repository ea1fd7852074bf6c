/*
 * Shows the out-of-credits prompt only while show is true, and forwards every action to the
 * caller, which owns the show flag.
 */
package com.app.aiimglarger.presentation.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

/** Shown when a free user has no credit left: upgrade, watch an ad for one, or close. */
@Composable
fun NoCreditsAlertDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onWatchAd: () -> Unit,
    onPurchase: () -> Unit
) {
    // Returning early leaves no dialog in the composition, so the caller hides it by setting show
    // to false.
    if (!show) return
    // Upgrade sits in the confirm slot and the ad in the dismiss slot; neither button calls
    // onDismiss, only back or an outside tap does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_title_no_credits)) },
        text = { Text(stringResource(R.string.dialog_msg_no_credits)) },
        confirmButton = { TextButton(onClick = onPurchase) { Text(stringResource(R.string.btn_upgrade_to_pro)) } },
        dismissButton = { TextButton(onClick = onWatchAd) { Text(stringResource(R.string.btn_watch_ad)) } }
    )
}
