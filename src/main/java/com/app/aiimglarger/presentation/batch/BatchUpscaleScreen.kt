/*
 * Shows a list of picked images, feeds them to BatchUpscaleViewModel and drives its batch run,
 * with start, cancel and save-all actions in a bottom row. The view model's state flows are
 * collected here and mostly handed down as State objects to the row composables. Toasts go through
 * a shared pair of holders: a message and a flag that a LaunchedEffect watches. Starting is gated
 * on hasPurchase, and a lifecycle observer cancels a running batch when the app reaches ON_STOP.
 * Two dialogs sit outside the column: the Pro requirement prompt and a preview of one finished
 * result.
 */
package com.app.aiimglarger.presentation.batch

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus
import com.app.aiimglarger.presentation.theme.BackgroundDark

/**
 * Up to 10 images upscaled on the device one after another (a Pro feature), each saved on its
 * own or all at once.
 */
@Composable
fun BatchUpscaleScreen(
    onPickImages: ((List<Uri>) -> Unit) -> Unit,
    onBack: () -> Unit,
    pendingImageUris: List<Uri>,
    onNavigateToPurchase: () -> Unit = {},
    viewModel: BatchUpscaleViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // These are kept as State objects rather than delegated values so the same holders can be
    // passed into BatchImageItemContent and LazyWarningItem, which read them there.
    val imageItems = viewModel.imageItems.collectAsState()
    val isProcessing = viewModel.isProcessing.collectAsState()
    val currentIndex = viewModel.currentIndex.collectAsState()
    val currentProgress = viewModel.currentProgress.collectAsState()
    val currentStage = viewModel.currentStage.collectAsState()
    val hasPurchase by viewModel.hasPurchase.collectAsState()
    // Any code that wants a toast writes the text here and then sets showToast to true; the effect
    // keyed on showToast does the rest.
    val toastMessage = remember { mutableStateOf("") }
    val showToast = remember { mutableStateOf(false) }
    val showWarning = remember { mutableStateOf(true) }
    val showProAlert = remember { mutableStateOf(false) }
    var shownResult by remember { mutableStateOf<BatchImageItem?>(null) }

    // This reruns whenever a new pendingImageUris list arrives; an empty list loads nothing.
    LaunchedEffect(pendingImageUris) {
        if (pendingImageUris.isNotEmpty()) viewModel.loadImages(pendingImageUris)
    }
    // Error events are collected for as long as the screen is composed, and both toast holders are
    // passed to the collector.
    LaunchedEffect(Unit) { viewModel.errorEvent.collect(BatchUpscaleToastCollector(toastMessage, showToast)) }
    LaunchedEffect(showToast.value) {
        if (showToast.value) {
            Toast.makeText(context, toastMessage.value, Toast.LENGTH_SHORT).show()
            // Resetting the flag lets the next true value restart this effect; if it stayed true,
            // a second message would not change the key and would not show.
            showToast.value = false
        }
    }
    // Work on the device stops when the app goes to the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer; the
    // effect's result is built from that owner and observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && viewModel.isProcessing.value) viewModel.cancelForBackground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Both the bottom Start button and each item row use this lambda, so every start path checks
    // hasPurchase first.
    val start = {
        if (hasPurchase) viewModel.startBatchProcessing() else showProAlert.value = true
    }
    val addImages = {
        onPickImages { uris ->
            if (viewModel.addImages(uris) < uris.size) {
                toastMessage.value = context.getString(R.string.toast_max_images_allowed)
                showToast.value = true
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(BackgroundDark).padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // A running batch is cancelled before onBack is called, so processing is not left
            // going after the screen is left.
            IconButton(onClick = { if (isProcessing.value) viewModel.cancelProcessing(); onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
            }
            Text(stringResource(R.string.title_batch_upscale), color = Color.White, modifier = Modifier.weight(1f))
            // Adding and clearing are both locked while a batch runs, so the list stays as it was
            // when processing started.
            TextButton(onClick = addImages, enabled = !isProcessing.value) { Text(stringResource(R.string.btn_add_images)) }
            TextButton(onClick = viewModel::clearAll, enabled = !isProcessing.value) { Text(stringResource(R.string.btn_clear)) }
        }
        val items = imageItems.value
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The warning row is always the first list item; it receives showWarning along with
            // the processing and list state.
            item { LazyWarningItem(this@Column, showWarning, isProcessing, imageItems) }
            // ItemKeyFunction gets an id lambda and the current list; the key lambda below asserts
            // its result with !!, so a null key throws.
            val key = ItemKeyFunction({ (it as BatchImageItem).id }, items)
            items(
                count = items.size,
                key = { index -> key(index)!! },
                contentType = ItemContentTypeFunction(NullContentType, items)
            ) { index ->
                BatchImageItemContent(
                    items, imageItems, isProcessing, currentIndex, currentProgress, currentStage, viewModel,
                    toastMessage, showToast, index, onStart = start, onShowResult = { shownResult = it }
                )
            }
        }
        if (items.isNotEmpty()) {
            // The save button needs at least one COMPLETED item and no running batch.
            val anyCompleted = items.any { it.status == BatchStatus.COMPLETED }
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (isProcessing.value) {
                    Button(onClick = viewModel::cancelProcessing, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.btn_cancel)) }
                } else {
                    Button(onClick = start, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.btn_start_processing)) }
                }
                if (anyCompleted && !isProcessing.value) {
                    // The callback's second value is the failure count: 0 gives the all-saved
                    // toast, and any other count, for example 1 failure out of 4, gives the
                    // failure toast.
                    Button(onClick = {
                        viewModel.saveAllCompleted { _, failed ->
                            toastMessage.value = context.getString(
                                if (failed == 0) R.string.toast_all_images_saved else R.string.toast_batch_download_failed
                            )
                            showToast.value = true
                        }
                    }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.btn_save_to_photos)) }
                }
            }
        }
    }

    if (showProAlert.value) {
        AlertDialog(
            onDismissRequest = { showProAlert.value = false },
            title = { Text(stringResource(R.string.dialog_title_batch_pro_required)) },
            text = { Text(stringResource(R.string.dialog_msg_batch_pro_required)) },
            confirmButton = { ProAlertConfirmContent(onNavigateToPurchase, showProAlert) },
            dismissButton = { TextButton(onClick = { showProAlert.value = false }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    // shownResult is set through onShowResult from an item row; the dialog previews that item's
    // outputUri and clears it on OK or on dismissal.
    shownResult?.let { item ->
        AlertDialog(
            onDismissRequest = { shownResult = null },
            text = { AsyncImage(model = item.outputUri, contentDescription = stringResource(R.string.cd_preview)) },
            confirmButton = { TextButton(onClick = { shownResult = null }) { Text(stringResource(R.string.btn_ok)) } }
        )
    }
}
