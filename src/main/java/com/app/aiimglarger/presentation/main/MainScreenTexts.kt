/*
 * Keeps composable lambdas that draw the fixed text of the main screen's dialog titles, messages
 * and button labels, so call sites can pass them as slot content. Button labels take a RowScope
 * receiver, while titles and messages are plain composables. Most read localized strings through
 * stringResource, so they work only when invoked during composition. The two longer messages are
 * hardcoded English and are dimmed to 0.8 alpha under white titles.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R
import com.app.aiimglarger.presentation.theme.PrimaryBlue

// Shared composable lambdas for the main screen's dialogs and buttons.
internal object MainScreenTexts {
    // Label of the 'OK' text button.
    internal val okButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.btn_ok),
                color = PrimaryBlue
            )
        }

    // Title of the history records dialog.
    internal val historyRecordsTitle: @Composable (() -> Unit) =
        {
            Text(
                text = stringResource(R.string.dialog_title_history_records),
                color = Color.White
            )
        }

    // Body text of the history records dialog.
    internal val historyRecordsMessage: @Composable (() -> Unit) =
        {
            Text(
                text = "Only online model processing history is saved. " +
                        "All processed results will be cleared after 6 hours. Please download them promptly.",
                color = Color.White.copy(alpha = 0.8f)
            )
        }

    /**
     * Red, unlike the PrimaryBlue OK and cancel labels, so the destructive choice stands out.
     */
    internal val deleteButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.btn_delete),
                color = Color.Red
            )
        }

    /**
     * Same PrimaryBlue as the OK label; the ad dialog has its own uncoloured cancel label below.
     */
    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.btn_cancel),
                color = PrimaryBlue
            )
        }

    /**
     * Reuses the delete-all button string as the dialog title instead of a separate title
     * resource.
     */
    internal val deleteAllTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.btn_delete_all),
                color = Color.White
            )
        }

    /**
     * Hardcoded English that is not localized, dimmed like the history message.
     */
    internal val deleteAllMessage: @Composable () -> Unit =
        {
            Text(
                text = "Are you sure you want to delete all history records? " +
                        "This action cannot be undone.",
                color = Color.White.copy(alpha = 0.8f)
            )
        }

    /**
     * No color is set, so the text takes the content color of the button it is placed in.
     */
    internal val watchAdButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(R.string.btn_watch_ad))
        }

    /**
     * Kept apart from cancelButtonLabel because it sets no color and follows the enclosing button,
     * matching watchAdButtonLabel.
     */
    internal val adCancelButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(R.string.btn_cancel))
        }

    // Title of the "Earn Free Credit" dialog.
    internal val earnFreeCreditTitle: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.dialog_title_earn_free_credit))
        }

    // Message of the "Earn Free Credit" dialog.
    internal val earnFreeCreditMessage: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.dialog_msg_earn_free_credit))
        }
}
