/*
 * Renders one record from HistoryDetailViewModel's flows: a preview, the status line, a progress
 * bar while polling, and compare and save buttons once the status is SUCCESS with a result URL.
 * The screen only reads state and forwards clicks; saveImage, loadCompareImages, clearSaveState
 * and clearCompare change the flows, which then recompose it. Two dialogs are drawn outside the
 * Scaffold: one when saving reports NoCredits, one while compareBitmaps holds a pair.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.presentation.history.HistoryDetailViewModel.SaveState
import java.io.File

/**
 * One history record: its status (followed on the server while pending), the result, a
 * before/after compare and saving the result to the gallery.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryDetailScreen(
    onBack: () -> Unit,
    viewModel: HistoryDetailViewModel = hiltViewModel()
) {
    // Each flow is collected separately, and record may be null until it loads.
    val record by viewModel.record.collectAsState()
    val status by viewModel.currentStatus.collectAsState()
    val resultUrl by viewModel.currentResultUrl.collectAsState()
    val isPolling by viewModel.isPolling.collectAsState()
    val pollingProgress by viewModel.pollingProgress.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val saveState by viewModel.saveState.collectAsState()
    val compare by viewModel.compareBitmaps.collectAsState()
    val compareSizes by viewModel.compareRealSizes.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_details)) },
                navigationIcon = { HistoryDetailBackButton(onBack)() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Copied into a local val so the null check below smart-casts, which a delegated
            // property does not allow.
            val url = resultUrl
            // Shows the remote result once the status is SUCCESS with a URL, and otherwise the
            // local thumbnail file; while record is null, the model is null.
            AsyncImage(
                model = if (status == ProcessingStatus.SUCCESS && url != null) url else record?.thumbnailPath?.let { File(it) },
                contentDescription = stringResource(R.string.cd_preview),
                modifier = Modifier.fillMaxWidth().height(280.dp),
                contentScale = ContentScale.Fit
            )
            // labelRes maps the non-null status to its string resource, the same mapping the
            // history rows use.
            Text(stringResource(R.string.label_status) + ": " + stringResource(status.labelRes()), color = Color.White)
            if (isPolling) {
                Text(stringResource(R.string.label_checking_status), color = Color.White.copy(alpha = 0.7f))
                // Progress is passed as a lambda, so the bar reads the fraction when it draws; the
                // indicator takes it on a 0 to 1 scale.
                LinearProgressIndicator(progress = { pollingProgress }, modifier = Modifier.fillMaxWidth())
            }
            // A null message draws nothing here.
            errorMessage?.let { Text(it, color = Color(0xFFFF453A)) }
            // Both actions need the result URL; compare also needs the record for its originalPath
            // and does nothing while record is null.
            if (status == ProcessingStatus.SUCCESS && url != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { record?.let { viewModel.loadCompareImages(it.originalPath, url) } }) {
                        Text(stringResource(R.string.cd_compare))
                    }
                    // Disabled only while Saving, so a second tap cannot start another save; it is
                    // enabled again after Success or Error.
                    Button(onClick = { viewModel.saveImage(url) }, enabled = saveState != SaveState.Saving) {
                        Text(stringResource(R.string.btn_save_to_photos))
                    }
                }
            }
            // Other states, NoCredits among them, draw no inline text; NoCredits is shown by the
            // dialog below instead.
            when (saveState) {
                SaveState.Saving -> Text(stringResource(R.string.label_saving), color = Color.White)
                SaveState.Success -> Text(stringResource(R.string.label_image_saved_to_photos), color = Color.White)
                SaveState.Error -> Text(stringResource(R.string.label_failed_save_image), color = Color(0xFFFF453A))
                else -> Unit
            }
        }
    }

    // Both dismiss and OK call clearSaveState; the dialog stays up until saveState leaves
    // NoCredits.
    if (saveState == SaveState.NoCredits) {
        AlertDialog(
            onDismissRequest = viewModel::clearSaveState,
            title = { Text(stringResource(R.string.dialog_title_no_credits)) },
            text = { Text(stringResource(R.string.dialog_msg_no_credits)) },
            confirmButton = { TextButton(onClick = viewModel::clearSaveState) { Text(stringResource(R.string.btn_ok)) } }
        )
    }

    // A non-null compare holds the before and after bitmaps; the dialog closes only once
    // clearCompare sets the flow back to null.
    compare?.let { (before, after) ->
        AlertDialog(
            onDismissRequest = viewModel::clearCompare,
            title = { Text(stringResource(R.string.cd_compare)) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index picks the matching size: 0 takes compareSizes.first for the before
                    // image, 1 takes second for the after image.
                    listOf(before, after).forEachIndexed { i, bitmap ->
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.height(160.dp))
                            // The sizes flow is separate from the bitmaps, so while it is null the
                            // images show with no labels.
                            compareSizes?.let { sizes ->
                                val (w, h) = if (i == 0) sizes.first else sizes.second
                                Text("$w × $h")
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = viewModel::clearCompare) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}
