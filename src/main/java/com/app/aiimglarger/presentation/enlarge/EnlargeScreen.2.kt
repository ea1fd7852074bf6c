package com.app.aiimglarger.presentation.enlarge

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.ScaleOption
import com.app.aiimglarger.presentation.components.CropScreen
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.theme.backgroundDark
import com.app.aiimglarger.presentation.theme.primaryBlue
import kotlinx.coroutines.launch

@Composable
fun EnlargeScreen(
    viewModel: EnlargeViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onNavigateToPurchase: () -> Unit = { onNavigate("purchase") },
    initialImageUri: Uri? = null
) {
    val selectedImage by viewModel.selectedImage.collectAsState()
    val processedBitmap by viewModel.processedBitmap.collectAsState()
    val imageUri by viewModel.imageUri.collectAsState()
    val processedImageUri by viewModel.processedImageUri.collectAsState()
    val originalImageSize by viewModel.originalImageSize.collectAsState()
    val options by viewModel.enlargerOptions.collectAsState()
    val isProcessing by viewModel.isProcessing.collectAsState()
    val isLoadingImage by viewModel.isLoadingImage.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val processingProgress by viewModel.processingProgress.collectAsState()
    val processingStage by viewModel.processingStage.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val showNoCreditsDialog by viewModel.showNoCreditsDialog.collectAsState()
    val isPro by viewModel.hasPurchase.collectAsState()

    // These dialog flags use plain remember, so they reset if the composition is recreated.
    var showPurchaseForScale by remember { mutableStateOf(false) }
    var showCompareView by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var showCancelOfflineDialog by remember { mutableStateOf(false) }
    var showLeaveOnlineDialog by remember { mutableStateOf(false) }
    var showOptionsChangeDialog by remember { mutableStateOf(false) }
    var pendingOptions by remember { mutableStateOf<EnlargerOptions?>(null) }

    // While processing, back asks for confirmation instead of leaving
    val handleBackPressed: () -> Unit = {
        if (isProcessing) {
            // Offline processing can be stopped from here. Online processing can only be left,
            // through leaveOnlineProcessing.
            if (options.modelType == ModelType.OFFLINE) {
                showCancelOfflineDialog = true
            } else {
                showLeaveOnlineDialog = true
            }
        } else {
            onBack()
        }
    }
    // Both the system back and the top bar back go through handleBackPressed.
    BackHandler { handleBackPressed() }

    val lifecycleOwner = LocalLifecycleOwner.current
    // These holders let the long-lived lifecycle observer see the latest values without being
    // re-registered on every recomposition.
    val currentIsProcessing by rememberUpdatedState(isProcessing)
    val currentModelType by rememberUpdatedState(options.modelType)
    // wasInterrupted is set only when this screen cancelled the work itself on ON_STOP. A stop
    // that happens while idle therefore never triggers a restart. isRestarting covers the gap
    // until isProcessing turns true again.
    var wasInterrupted by remember { mutableStateOf(false) }
    var isRestarting by remember { mutableStateOf(false) }
    // The observer is registered once per lifecycle owner, so it reads the processing flag and
    // model type through the updated-state holders above. Captured values would be stale. Offline
    // work is cancelled on ON_STOP and restarted on the next ON_START; online work is left
    // running.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    if (currentIsProcessing && currentModelType == ModelType.OFFLINE) {
                        viewModel.cancelProcessing()
                        wasInterrupted = true
                    }
                }
                Lifecycle.Event.ON_START -> {
                    if (wasInterrupted) {
                        wasInterrupted = false
                        // This is set before restartProcessing so the controls stay in their busy
                        // state in the meantime.
                        isRestarting = true
                        viewModel.restartProcessing()
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A restart is over once processing is running again
    LaunchedEffect(isProcessing) {
        if (isProcessing) isRestarting = false
    }

    val context = LocalContext.current
    val activity = context as? Activity
    val isAdAvailable by viewModel.isAdAvailable.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showCropScreen by remember { mutableStateOf(false) }
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // When no crop URI can be prepared, the crop screen simply does not open.
    val openCropScreen: () -> Unit = {
        val uri = viewModel.prepareCropUri(context)
        if (uri != null) {
            cropUri = uri
            showCropScreen = true
        }
    }

    // Keyed on Unit, this collects UI events once for the whole time the screen is composed. Each
    // message waits for the previous snackbar to finish.
    LaunchedEffect(Unit) {
        viewModel.uiEvent.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }
    // Keyed on uiState, a toast appears only when the state changes, not on every recomposition.
    LaunchedEffect(uiState) {
        when (val state = uiState) {
            is EnlargeUiState.Saved -> Toast.makeText(context, "Image saved to Photos", Toast.LENGTH_SHORT).show()
            is EnlargeUiState.Error -> Toast.makeText(context, state.message, Toast.LENGTH_LONG).show()
            else -> Unit
        }
    }
    // A null initial URI loads nothing. The screen then shows the loading indicator or the
    // placeholder, depending on isLoadingImage.
    LaunchedEffect(initialImageUri) {
        if (initialImageUri != null) viewModel.loadImageFromUri(initialImageUri)
    }

    // With no selected image, the screen shows either the loading indicator or the empty
    // placeholder below.
    selectedImage?.let { bitmap ->
        val actualProcessingSize by viewModel.actualProcessingSize.collectAsState()
        val wasResized by viewModel.wasImageResized.collectAsState()
        // The preview uses the original image size when it is known, because the loaded bitmap may
        // be a resized copy. It falls back to the bitmap's own dimensions when the size is null.
        val (inputW, inputH) = originalImageSize ?: (bitmap.width to bitmap.height)
        // This is recomputed only when the scale or the input size changes. Other option fields do
        // not re-run the calculation.
        val resolutionPreview = remember(options.scaleMultiple, inputW, inputH) {
            options.calculateResultResolution(inputW, inputH)
        }
        val bottomNavPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        Box(
            modifier = Modifier.fillMaxSize().background(backgroundDark).windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                EnlargeTopBar(
                    handleBackPressed,
                    openCropScreen,
                    { showDiscardDialog = true },
                    isProcessing,
                    processedBitmap != null
                )
                // The preview shows the result once it exists, and the original before that.
                val displayBitmap = processedBitmap ?: bitmap
                ImagePreviewSection(
                    bitmap,
                    displayBitmap,
                    processedImageUri,
                    isProcessing,
                    processedBitmap != null,
                    { showCompareView = true },
                    Modifier.weight(1f).fillMaxWidth()
                )
                ControlPanel(
                    inputW,
                    inputH,
                    resolutionPreview.width,
                    resolutionPreview.height,
                    options,
                    { newOptions: EnlargerOptions ->
                        if (processedBitmap != null && newOptions != options) {
                            pendingOptions = newOptions
                            showOptionsChangeDialog = true
                        } else {
                            viewModel.updateOptions(newOptions)
                        }
                    },
                    isProcessing || isRestarting,
                    isSaving,
                    processedBitmap,
                    processingProgress,
                    if (isRestarting) "restarting" else processingStage,
                    {
                        // 8x stays selectable, but starting it without a purchase opens the unlock
                        // dialog instead of processing.
                        if (options.scaleMultiple == ScaleOption.SCALE_8X && !isPro) {
                            showPurchaseForScale = true
                        } else {
                            // rememberCoroutineScope is cancelled when this composable leaves
                            // composition, which also stops this launched job.
                            scope.launch { viewModel.processImage(options) }
                        }
                    },
                    { scope.launch { viewModel.saveImage() } },
                    bottomNavPadding,
                    wasResized,
                    isPro
                )
            }
            if (showCancelOfflineDialog) {
                AlertDialog(onDismissRequest = { showCancelOfflineDialog = false }, confirmButton = {
                    TextButton(onClick = {
                        showCancelOfflineDialog = false
                        viewModel.cancelProcessing()
                        onBack()
                    }) {
                        Text("Yes, Stop")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showCancelOfflineDialog = false }) {
                        Text("Keep Processing")
                    }
                }, title = {
                    Text("Stop Processing?")
                }, text = {
                    Text("This may take a minute. Are you sure you want to stop?")
                })
            }
            if (showLeaveOnlineDialog) {
                AlertDialog(onDismissRequest = { showLeaveOnlineDialog = false }, confirmButton = {
                    TextButton(onClick = {
                        showLeaveOnlineDialog = false
                        viewModel.leaveOnlineProcessing()
                        onBack()
                    }) {
                        Text("Leave")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showLeaveOnlineDialog = false }) {
                        Text("Stay")
                    }
                }, title = {
                    Text("Leave Processing?")
                }, text = {
                    Text("Your image is still being processed on our servers. You can leave and come back later, or stay to wait for it.")
                })
            }
            if (showDiscardDialog) {
                AlertDialog(onDismissRequest = { showDiscardDialog = false }, confirmButton = {
                    TextButton(onClick = {
                        viewModel.discardResults()
                        showDiscardDialog = false
                    }) {
                        Text("Discard")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showDiscardDialog = false }) {
                        Text("Cancel")
                    }
                }, title = {
                    Text("Discard Results?")
                }, text = {
                    Text("This will delete the processed image. This action cannot be undone.")
                })
            }
            if (showOptionsChangeDialog) {
                AlertDialog(onDismissRequest = {
                    showOptionsChangeDialog = false
                    pendingOptions = null
                }, confirmButton = {
                    TextButton(onClick = {
                        val newOptions = pendingOptions
                        if (newOptions != null) {
                            // The current result is discarded before the new options are applied.
                            // Nothing happens if the pending options were cleared.
                            viewModel.discardResults()
                            viewModel.updateOptions(newOptions)
                        }
                        showOptionsChangeDialog = false
                        pendingOptions = null
                    }) {
                        Text("Yes")
                    }
                }, dismissButton = {
                    TextButton(onClick = {
                        showOptionsChangeDialog = false
                        pendingOptions = null
                    }) {
                        Text("No")
                    }
                }, title = {
                    Text("Change options?")
                }, text = {
                    Text("Changing options will discard the current result. Continue?")
                })
            }
            if (showCompareView) {
                val processedRealSize by viewModel.processedRealSize.collectAsState()
                // A result stored at a URI is compared by URI. An in-memory result is compared as
                // a bitmap, together with its real size.
                if (processedImageUri != null) {
                    ImageCompareDialog(imageUri, processedImageUri, viewModel.cachedOriginalImage, null, null, null, null) {
                        showCompareView = false
                    }
                } else if (processedBitmap != null) {
                    ImageCompareDialog(null, null, null, viewModel.cachedOriginalImage, processedBitmap, null, processedRealSize) {
                        showCompareView = false
                    }
                }
            }
            NoCreditsAlertDialog(showNoCreditsDialog, { viewModel.setShowNoCreditsDialog(false) }, {
                viewModel.setShowNoCreditsDialog(false)
                // A rewarded ad needs an Activity. If the context is not one, the dialog still
                // closes but no ad is shown.
                if (activity != null) viewModel.showRewardedAd(activity)
            }, {
                viewModel.setShowNoCreditsDialog(false)
                onNavigateToPurchase()
            })
            // The crop screen needs both a prepared URI and the flag. cropUri is kept after
            // closing and is replaced on the next open.
            cropUri?.let { uri ->
                if (showCropScreen) {
                    CropScreen(uri, { showCropScreen = false }, { croppedUri ->
                        viewModel.loadImageFromUri(croppedUri)
                        showCropScreen = false
                    })
                }
            }
            if (showPurchaseForScale) {
                AlertDialog(onDismissRequest = { showPurchaseForScale = false }, confirmButton = {
                    TextButton(onClick = {
                        showPurchaseForScale = false
                        onNavigateToPurchase()
                    }) {
                        Text("Purchase")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showPurchaseForScale = false }) {
                        Text("Cancel")
                    }
                }, title = {
                    Text("8x Enlarge — Locked")
                }, text = {
                    Text("The 8x upscale option is available with purchase options. Visit the purchase screen to unlock it.")
                })
            }
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp)
            )
        }
    } ?: Box(modifier = Modifier.fillMaxSize().background(backgroundDark), contentAlignment = Alignment.Center) {
        if (isLoadingImage) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(48.dp), color = primaryBlue)
                Text("Loading image...", color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = stringResource(R.string.label_no_image_selected), color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
                Text(
                    text = "Oversized images will be auto-resized\nfor better memory management",
                    modifier = Modifier.padding(horizontal = 48.dp),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
