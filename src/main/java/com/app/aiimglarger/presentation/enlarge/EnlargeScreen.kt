/*
 * Builds the image upscaling screen: EnlargeScreen reads EnlargeViewModel's state flows and shows
 * either the loaded image with a control panel, or a loading or empty placeholder, and it passes
 * user actions back to the view model. Options picked in ControlPanel travel up through
 * onOptionsChange, which applies them at once or, once a result exists, holds them behind a
 * confirmation dialog. Remembered local flags drive the confirmation, compare, crop and purchase
 * dialogs, which are all drawn in the same Box over the content. A lifecycle observer cancels an
 * on-device run when the screen stops and restarts it on the next start, and isRestarting covers
 * the gap until the view model reports processing again.
 */
package com.app.aiimglarger.presentation.enlarge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.ScaleOption
import com.app.aiimglarger.presentation.components.CropScreen
import com.app.aiimglarger.presentation.components.LargeImageView
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.theme.BackgroundDark
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * The default onNavigateToPurchase sends the "purchase" route through onNavigate, so a caller that
 * passes only onNavigate still gets purchase navigation; initialImageUri, when non-null, is loaded
 * into the view model on entry.
 */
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
    // isPro comes from the view model's purchase flag and decides two things below: whether the 8x
    // scale may be processed and whether ControlPanel shows the scale options past the first
    // three.
    val isPro by viewModel.hasPurchase.collectAsState()

    // These flags are held with remember, so they survive recomposition but not re-creation of the
    // composition; the view model keeps the processing state itself.
    var showPurchaseForScale by remember { mutableStateOf(false) }
    var showCompareView by remember { mutableStateOf(false) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var showCancelOfflineDialog by remember { mutableStateOf(false) }
    var showLeaveOnlineDialog by remember { mutableStateOf(false) }
    var showOptionsChangeDialog by remember { mutableStateOf(false) }
    // Holds options the user picked while a result exists; it is non-null only while
    // showOptionsChangeDialog is open, and every exit from that dialog clears both together.
    var pendingOptions by remember { mutableStateOf<EnlargerOptions?>(null) }

    // While processing, back asks for confirmation instead of leaving
    val handleBackPressed: () -> Unit = {
        if (isProcessing) {
            if (options.modelType == ModelType.OFFLINE) {
                showCancelOfflineDialog = true
            } else {
                showLeaveOnlineDialog = true
            }
        } else {
            onBack()
        }
    }
    // BackHandler is always enabled here, so the system back gesture and the top bar's back button
    // both go through handleBackPressed.
    BackHandler { handleBackPressed() }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer below is created once per lifecycleOwner, so it reads these updated-state
    // holders to see the current processing flag and model instead of the values captured at
    // registration.
    val currentIsProcessing by rememberUpdatedState(isProcessing)
    val currentModelType by rememberUpdatedState(options.modelType)
    // Set only when ON_STOP cancelled an on-device run; it links that stop to the next ON_START.
    var wasInterrupted by remember { mutableStateOf(false) }
    // True from the moment a restart is requested until isProcessing turns true again; while set,
    // the panel acts as if processing and shows the restart label.
    var isRestarting by remember { mutableStateOf(false) }
    // Keyed on lifecycleOwner, so a new owner removes the old observer in onDispose and registers
    // a fresh one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Only on-device runs are cancelled when the screen stops; cloud runs are left
                    // alone here.
                    if (currentIsProcessing && currentModelType == ModelType.OFFLINE) {
                        viewModel.cancelProcessing()
                        wasInterrupted = true
                    }
                }
                Lifecycle.Event.ON_START -> {
                    // Adding an observer to a started lifecycle replays ON_START at once, but
                    // wasInterrupted is false then, so nothing restarts on the first start.
                    if (wasInterrupted) {
                        wasInterrupted = false
                        // isRestarting is raised before restartProcessing so that no frame shows
                        // the idle, enabled action button between the cancel and the new run.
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
        // For example, after a stop sets isProcessing to false, the restart sets it to true, this
        // effect runs again with true, and the restart label and disabled state end.
        if (isProcessing) isRestarting = false
    }

    val context = LocalContext.current
    // The cast yields null when the context is not an Activity; the rewarded-ad path below then
    // does nothing.
    val activity = context as? Activity
    val isAdAvailable by viewModel.isAdAvailable.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showCropScreen by remember { mutableStateOf(false) }
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // prepareCropUri may return null, and in that case the crop screen is not opened and cropUri
    // keeps its old value.
    val openCropScreen: () -> Unit = {
        val uri = viewModel.prepareCropUri(context)
        if (uri != null) {
            cropUri = uri
            showCropScreen = true
        }
    }

    // Keyed on Unit, so one collector lives as long as this composition and passes every UI event
    // to SnackbarMessageCollector with the shared snackbar host.
    LaunchedEffect(Unit) {
        viewModel.uiEvent.collect(SnackbarMessageCollector(snackbarHostState))
    }
    // Runs again each time uiState changes to a new value; only Saved and Error states produce a
    // toast, and the error toast shows the state's own message.
    LaunchedEffect(uiState) {
        when (val state = uiState) {
            is EnlargeUiState.Saved -> Toast.makeText(context, "Image saved to Photos", Toast.LENGTH_SHORT).show()
            is EnlargeUiState.Error -> Toast.makeText(context, state.message, Toast.LENGTH_LONG).show()
            else -> Unit
        }
    }
    // Loads the image once for each distinct initialImageUri; recomposing with the same uri does
    // not reload it, and a null uri loads nothing.
    LaunchedEffect(initialImageUri) {
        if (initialImageUri != null) viewModel.loadImageFromUri(initialImageUri)
    }

    // The let block ends with a Box call, which returns Unit, so the elvis branch runs only when
    // selectedImage is null.
    selectedImage?.let { bitmap ->
        val actualProcessingSize by viewModel.actualProcessingSize.collectAsState()
        val wasResized by viewModel.wasImageResized.collectAsState()
        // Prefers the size recorded by the view model and falls back to the bitmap; with
        // originalImageSize null and a 1200×800 bitmap, inputW is 1200 and inputH is 800.
        val (inputW, inputH) = originalImageSize ?: (bitmap.width to bitmap.height)
        // The preview resolution is recomputed only when the scale or the input size changes, not
        // on other option changes such as the model type.
        val resolutionPreview = remember(options.scaleMultiple, inputW, inputH) {
            options.calculateResultResolution(inputW, inputH)
        }
        // The outer Box pads only for the status bar; this bottom inset goes into ControlPanel so
        // the panel's background reaches the screen edge while its buttons stay above the
        // navigation bar.
        val bottomNavPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        Box(
            modifier = Modifier.fillMaxSize().background(BackgroundDark).windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The reset action only opens the discard dialog, and the last argument enables it
                // only when a processed bitmap exists.
                EnlargeTopBar(
                    handleBackPressed,
                    openCropScreen,
                    { showDiscardDialog = true },
                    isProcessing,
                    processedBitmap != null
                )
                // Shows the result once there is one, otherwise the loaded source.
                val displayBitmap = processedBitmap ?: bitmap
                // isProcessing fills the isComparing slot and the presence of a processed bitmap
                // fills hasOriginal, so the compare button appears only after a result exists and
                // while nothing runs.
                ImagePreviewSection(
                    bitmap,
                    displayBitmap,
                    processedImageUri,
                    isProcessing,
                    processedBitmap != null,
                    { showCompareView = true },
                    Modifier.weight(1f).fillMaxWidth()
                )
                // The panel treats a pending restart as processing and receives "restarting" as
                // its stage; wasResized feeds its output-limited warning and isPro its
                // showAdvanced flag.
                ControlPanel(
                    inputW,
                    inputH,
                    resolutionPreview.width,
                    resolutionPreview.height,
                    options,
                    { newOptions: EnlargerOptions ->
                        if (processedBitmap != null && newOptions != options) {
                            // A result exists and the choice differs, so applying it now would
                            // discard the result; the choice is held until the dialog confirms.
                            pendingOptions = newOptions
                            showOptionsChangeDialog = true
                        } else {
                            // With no result, or when the new options equal the current ones, for
                            // example after tapping the segment that is already selected, they go
                            // straight to the view model.
                            viewModel.updateOptions(newOptions)
                        }
                    },
                    isProcessing || isRestarting,
                    isSaving,
                    processedBitmap,
                    processingProgress,
                    if (isRestarting) "restarting" else processingStage,
                    {
                        // 8x without a purchase opens the locked dialog and starts nothing; every
                        // other scale, or 8x with a purchase, starts processing.
                        if (options.scaleMultiple == ScaleOption.SCALE_8X && !isPro) {
                            showPurchaseForScale = true
                        } else {
                            // The coroutine belongs to rememberCoroutineScope, so it is cancelled
                            // when EnlargeScreen leaves the composition.
                            scope.launch { viewModel.processImage(options) }
                        }
                    },
                    { scope.launch { checkCreditsAndSave(viewModel) } },
                    bottomNavPadding,
                    wasResized,
                    isPro
                )
            }
            // The dialogs below are drawn after the Column inside the same Box, so they sit above
            // the preview and panel.
            if (showCancelOfflineDialog) {
                // Confirming cancels the on-device run before leaving; dismissing leaves
                // processing running.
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
                // Leaving tells the view model via leaveOnlineProcessing before navigating back,
                // instead of cancelling the run.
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
                // Confirming drops the current result through discardResults; the source image
                // stays loaded.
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
                            // The result is discarded before the new options are applied, so
                            // updateOptions never runs while the old result is still present.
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
                // Collected only while the compare dialog is open; it is passed only to the
                // bitmap-based comparison.
                val processedRealSize by viewModel.processedRealSize.collectAsState()
                if (processedImageUri != null) {
                    // The URI form is chosen whenever a processed image URI exists, even if a
                    // processed bitmap is also present.
                    ImageCompareDialog(imageUri, processedImageUri, viewModel.cachedOriginalImage, null, null, null, null) {
                        showCompareView = false
                    }
                } else if (processedBitmap != null) {
                    // Used only when there is no processed URI but a processed bitmap exists.
                    ImageCompareDialog(null, null, null, viewModel.cachedOriginalImage, processedBitmap, null, processedRealSize) {
                        showCompareView = false
                    }
                }
            }
            // Each of the three callbacks hides the dialog first; the second shows a rewarded ad
            // only when an Activity is available, and the third opens the purchase screen.
            NoCreditsAlertDialog(showNoCreditsDialog, { viewModel.setShowNoCreditsDialog(false) }, {
                viewModel.setShowNoCreditsDialog(false)
                if (activity != null) viewModel.showRewardedAd(activity)
            }, {
                viewModel.setShowNoCreditsDialog(false)
                onNavigateToPurchase()
            })
            // cropUri keeps its value after the crop screen closes; only showCropScreen decides
            // whether it is drawn, and a cropped result replaces the loaded image via
            // loadImageFromUri.
            cropUri?.let { uri ->
                if (showCropScreen) {
                    CropScreen(uri, { showCropScreen = false }, { croppedUri ->
                        viewModel.loadImageFromUri(croppedUri)
                        showCropScreen = false
                    })
                }
            }
            // Opened only from the process action when 8x is chosen without a purchase; confirming
            // goes to the purchase screen.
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
            // Placed last so snackbars draw above the dialogs' layer in this Box, at the bottom
            // centre and clear of the navigation bar.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp)
            )
        }
    } ?: Box(modifier = Modifier.fillMaxSize().background(BackgroundDark), contentAlignment = Alignment.Center) {
        // Shown while the view model is still decoding an image and selectedImage is still null.
        if (isLoadingImage) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(modifier = Modifier.size(48.dp), color = PrimaryBlue)
                Text("Loading image...", color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
            }
        } else {
            // Shown when there is no image and none is loading.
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

/**
 * Shared spacing used by the preview overlay and the model button row.
 */
private val SpacingXS = 8.dp
private val SpacingM = 16.dp

/**
 * Displays the image preview with a button to start comparing it with the original.
 */
@Composable
private fun ImagePreviewSection(
    originalImage: Bitmap,
    displayImage: Bitmap,
    uri: Uri?,
    isComparing: Boolean,
    hasOriginal: Boolean,
    onCompare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both images fill the Box and use Fit scaling, so the preview keeps its aspect ratio inside
    // the space the Column gives it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // With a result and a URI, the bitmap is drawn first and LargeImageView is laid over it at
        // full size, so the bitmap is what shows wherever the view has not drawn.
        if (hasOriginal && uri != null) {
            androidx.compose.foundation.Image(
                bitmap = displayImage.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            LargeImageView(uri = uri, modifier = Modifier.fillMaxSize())
        } else {
            // Without a URI, or before a result exists, only the bitmap is shown, and only this
            // form has a content description.
            androidx.compose.foundation.Image(
                bitmap = displayImage.asImageBitmap(),
                contentDescription = stringResource(R.string.cd_preview),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // Uses the flags as passed; from EnlargeScreen this means idle and holding a processed
        // result.
        if (!isComparing && hasOriginal) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(SpacingM),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(
                    onClick = onCompare,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape),
                ) {
                    Icon(
                        Icons.Default.Compare,
                        "Compare",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Button for selecting the processing model.
 */
@Composable
private fun ModelButton(
    type: ModelType,
    isSelected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Background, border and text colours change together with isSelected; the text colour also
    // tints the icon.
    val bg = if (isSelected) Color.White.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.04f)
    val border = if (isSelected) Color.White else Color.White.copy(alpha = 0.16f)
    val text = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f)
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(2.dp, border, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingXS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // OFFLINE gets the bolt icon and every other model type gets the cloud icon.
            Icon(
                imageVector = if (type == ModelType.OFFLINE) Icons.Default.Bolt else Icons.Default.Cloud,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = text,
            )
            Text(
                text = stringResource(type.labelRes),
                color = text,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
            )
        }
    }
}

// Main action button: starts upscaling, or saves the result once an image has been processed.
// The label and icon reflect the current processing or saving state.
@Composable
private fun ActionButton(
    isProcessing: Boolean,
    isSaving: Boolean,
    processedImage: Bitmap?,
    progress: Float,
    processingStage: String,
    isOffline: Boolean,
    onProcess: () -> Unit,
    onSave: () -> Unit
) {
    // Order matters: saving wins over everything, an existing result wins over processing, and
    // idle is the fallback.
    val buttonText = when {
        isSaving -> "Saving..."
        processedImage != null -> "Save to Photos"
        isProcessing -> {
            // Progress runs from 0 to 1 and is truncated, so 0.456 shows as 45%.
            val progressPercent = (progress * 100).toInt()
            when {
                // "restarting" is the stage EnlargeScreen substitutes while isRestarting is set,
                // and it is checked before the offline branch so both models show the same restart
                // label.
                processingStage == "restarting" -> "Restarting..."
                // On-device runs always show a percentage, whatever stage string arrives.
                isOffline -> "Processing $progressPercent%"
                // Cloud runs show upload and download with a percentage, the server step without
                // one, and any other stage string as an upload percentage.
                processingStage == "uploading" -> "Uploading... ($progressPercent%)"
                processingStage == "processing" -> "Processing..."
                processingStage == "downloading" -> "Downloading... ($progressPercent%)"
                else -> "Uploading $progressPercent%"
            }
        }

        else -> if (isOffline) "Offline Upscaling" else "Online Upscaling"
    }

    // From ControlPanel, isProcessing is already true during a restart, so the button stays
    // disabled until the restarted run ends.
    val buttonEnabled = !isProcessing && !isSaving
    // One button serves both actions: once a processed bitmap exists it saves, otherwise it
    // processes.
    val onButtonClick = if (processedImage != null) onSave else onProcess

    Button(
        onClick = onButtonClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = buttonEnabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PrimaryBlue,
            disabledContainerColor = Color.Gray
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A spinner appears while saving and a download icon once a result is ready; while
            // idle or processing only the label shows.
            if (isSaving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 3.dp
                )
            } else if (processedImage != null) {
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }

            Text(
                text = buttonText,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
            )
        }
    }
}

/**
 * Lays out the controls under the preview: the resolution summary, model and scale pickers, a hint
 * line and the action button. Both pickers are disabled while processing or saving, and every
 * picker change is handed up as a copy of options with one field replaced. The resolution-limit
 * dialog is local state here, opened from the info icons in ResolutionInfo.
 */
@Composable
private fun ControlPanel(
    originalWidth: Int,
    originalHeight: Int,
    outputWidth: Int,
    outputHeight: Int,
    options: EnlargerOptions,
    onOptionsChange: (EnlargerOptions) -> Unit,
    isProcessing: Boolean,
    isSaving: Boolean,
    processedImage: Bitmap?,
    progress: Float,
    processingStage: String,
    onProcess: () -> Unit,
    onSave: () -> Unit,
    bottomPadding: Dp = 0.dp,
    isOutputLimited: Boolean = false,
    showAdvanced: Boolean = false
) {
    // Local to the panel, so it closes if the panel leaves the composition.
    var showResolutionLimitDialog by remember { mutableStateOf(false) }

    // Cloud output is flagged when either side passes 12000; for example a 16000×12000 preview
    // exceeds it through the width alone, while 12000×12000 does not.
    val exceedsOnlineLimit = options.modelType == ModelType.ONLINE &&
            (outputWidth > 12000 || outputHeight > 12000)

    Box(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)),
        contentAlignment = Alignment.TopCenter
    ) {
        // The width is capped at 560dp and centred by the surrounding Box's TopCenter alignment,
        // and the bottom padding adds the navigation bar inset passed in.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 16.dp + bottomPadding),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ResolutionInfo(
                originalWidth = originalWidth,
                originalHeight = originalHeight,
                outputWidth = outputWidth,
                outputHeight = outputHeight,
                hasImage = processedImage != null,
                isOutputLimited = isOutputLimited,
                exceedsOnlineLimit = exceedsOnlineLimit,
                onShowLimitInfo = { showResolutionLimitDialog = true }
            )

            // Each change becomes options.copy with only the model replaced, then goes through
            // onOptionsChange, so EnlargeScreen can ask before discarding a result.
            ModelSelection(
                selectedType = options.modelType,
                onTypeChange = { onOptionsChange(options.copy(modelType = it)) },
                enabled = !isProcessing && !isSaving
            )

            ScaleSelection(
                selectedOption = options.scaleMultiple,
                onOptionChange = { onOptionsChange(options.copy(scaleMultiple = it)) },
                enabled = !isProcessing && !isSaving,
                showAdvanced = showAdvanced
            )

            // Only one hint shows: the output-limited warning wins, then the stay-on-screen hint
            // during an on-device run, and the generic AI line otherwise.
            when {
                isOutputLimited -> {
                    // Output resolution was limited
                    Text(
                        text = stringResource(R.string.label_output_limited_warning),
                        color = Color(0xFFFFCC00),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                isProcessing && options.modelType == ModelType.OFFLINE -> {
                    Text(
                        text = stringResource(R.string.label_processing_stay_hint),
                        color = Color(0xFFFFCC00),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                else -> {
                    Text(
                        text = stringResource(R.string.label_processing_with_ai),
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            ActionButton(
                isProcessing = isProcessing,
                isSaving = isSaving,
                processedImage = processedImage,
                progress = progress,
                processingStage = processingStage,
                isOffline = options.modelType == ModelType.OFFLINE,
                onProcess = onProcess,
                onSave = onSave
            )
        }
    }

    // Drawn outside the Box, after it, with the same text for both the auto-limited and the
    // cloud-limit icons.
    if (showResolutionLimitDialog) {
        AlertDialog(
            onDismissRequest = { showResolutionLimitDialog = false },
            title = { Text("About Resolution Limits") },
            text = {
                Text(
                    "Cloud processing (Online) provides extremely high quality but has a maximum " +
                    "output resolution of 12,000 pixels to ensure stability and prevent server " +
                    "timeout.\n\n" +
                    "Offline processing uses your device's power and has no such limit, though " +
                    "extremely large resolutions (over 20,000 pixels) may consume significant " +
                    "storage space or cause memory issues on some older devices."
                )
            },
            confirmButton = {
                TextButton(onClick = { showResolutionLimitDialog = false }) {
                    Text("Got it")
                }
            }
        )
    }
}

/**
 * Lists every ModelType entry as a segment under the processing-mode heading.
 */
@Composable
private fun ModelSelection(
    selectedType: ModelType,
    onTypeChange: (ModelType) -> Unit,
    enabled: Boolean
) {
    Column {
        Text(
            text = stringResource(R.string.label_processing_mode),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        SegmentedButtonRow(
            options = ModelType.entries,
            selected = selectedType,
            onSelected = onTypeChange,
            enabled = enabled,
            label = {
                when (it) {
                    // The when has no else branch, so it compiles only while ModelType has exactly
                    // these two entries; a new entry needs a label here.
                    ModelType.ONLINE -> "Cloud (Best Quality)"
                    ModelType.OFFLINE -> "On-Device (Private)"
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows the scale segments; without showAdvanced, only the first three ScaleOption entries are
 * offered.
 */
@Composable
private fun ScaleSelection(
    selectedOption: ScaleOption,
    onOptionChange: (ScaleOption) -> Unit,
    enabled: Boolean,
    showAdvanced: Boolean = false
) {
    // take(3) follows the enum's declaration order, so which scales count as basic depends on how
    // ScaleOption orders its entries.
    val baseOptions = ScaleOption.entries.take(3)
    val allOptions = if (showAdvanced) ScaleOption.entries else baseOptions

    Column {
        Text(
            text = stringResource(R.string.label_scale_options),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        SegmentedButtonRow(
            options = allOptions,
            selected = selectedOption,
            onSelected = onOptionChange,
            enabled = enabled,
            label = { it.displayName },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Generic equal-width segmented row used by both pickers; selection is decided by equality between
 * selected and each option, and the label function supplies each segment's text.
 */
@Composable
private fun <T> SegmentedButtonRow(
    options: List<T>,
    selected: T,
    onSelected: (T) -> Unit,
    enabled: Boolean,
    label: (T) -> String,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        options.forEachIndexed { index, option ->
            val shape = when (index) {
                // Only the outer corners are rounded: the first segment on its start side, the
                // last on its end side, and middle segments are square.
                0 -> RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)
                options.lastIndex -> RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)
                else -> RoundedCornerShape(0.dp)
            }
            // If selected matches none of the options, for example a scale hidden by take(3), no
            // segment is highlighted.
            val isSelected = selected == option
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(shape)
                    .background(if (isSelected) Color.White.copy(alpha = 0.15f) else Color(0xFF2C2C2E))
                    .clickable(enabled = enabled) { onSelected(option) }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label(option),
                    color = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
            // A 1dp divider goes between segments but not after the last one.
            if (index < options.lastIndex) {
                Box(modifier = Modifier.width(1.dp).height(44.dp).background(Color(0xFF3A3A3C)))
            }
        }
    }
}

/**
 * Summarises the scale factor and the resolution; the right-hand size shows the output only once a
 * processed image exists, and the original size before that.
 */
@Composable
private fun ResolutionInfo(
    originalWidth: Int,
    originalHeight: Int,
    outputWidth: Int,
    outputHeight: Int,
    hasImage: Boolean,
    isOutputLimited: Boolean,
    exceedsOnlineLimit: Boolean,
    onShowLimitInfo: () -> Unit
) {
    // The factor uses widths only: 1000 to 4000 gives 4.0, which prints as "4x"; 1000 to 2500
    // prints "2.5x"; 900 to 3000 gives 3.33 and prints "3.3x". A zero width or equal widths give
    // "-".
    val scaleLabel = if (originalWidth > 0 && outputWidth > 0 && outputWidth != originalWidth) {
        val scaleFactor = outputWidth.toFloat() / originalWidth.toFloat()
        val formattedScale = if (scaleFactor % 1f == 0f) {
            scaleFactor.toInt().toString()
        } else {
            // Locale.US keeps the decimal point a dot whatever the device locale is.
            String.format(java.util.Locale.US, "%.1f", scaleFactor)
        }
        "Quality Increase: ${formattedScale}x"
    } else {
        "Quality Increase: -"
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = scaleLabel,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.label_output_size),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }

        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = if (hasImage) "$outputWidth × $outputHeight" else "$originalWidth × $originalHeight",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "Auto-limited" is chosen only when a result exists and the output was limited,
                // which is the only case the contains check below matches.
                val label = when {
                    hasImage && isOutputLimited -> "Auto-limited (Heap Safety)"
                    hasImage -> "Ready"
                    else -> "Original Source"
                }
                
                // The auto-limited label gets the warning colour and an info icon that opens the
                // limit dialog.
                if (label.contains("Auto-limited")) {
                    Text(
                        text = label,
                        color = Color(0xFFFFB74D),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                    IconButton(onClick = onShowLimitInfo, modifier = Modifier.size(24.dp).padding(start = 4.dp)) {
                        Icon(
                            Icons.Default.Info, 
                            contentDescription = null, 
                            tint = Color(0xFFFFB74D),
                            modifier = Modifier.size(16.dp)
                        )
                    }
                } else {
                    Text(
                        text = label,
                        color = if (hasImage) Color.White.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.4f),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                    // Otherwise an info icon appears only when the cloud output passes the 12000
                    // limit computed in ControlPanel.
                    if (exceedsOnlineLimit) {
                        IconButton(onClick = onShowLimitInfo, modifier = Modifier.size(24.dp).padding(start = 4.dp)) {
                            Icon(
                                Icons.Default.Info, 
                                contentDescription = null, 
                                tint = Color(0xFFFFB74D),
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns true only when a processed bitmap exists and the chosen model is ONLINE.
 */
@Composable
private fun hasOnlineResult(
    processedBitmap: android.graphics.Bitmap?,
    options: EnlargerOptions
) = processedBitmap != null && options.modelType == ModelType.ONLINE

/**
 * Loads uri into the view model when the effect starts, unless a restart flag is set.
 */
@Composable
private fun imageLoaderEffect(
    model: EnlargeViewModel,
    uri: Uri,
    restarting: MutableState<Boolean>
) {
    // Keyed on both the uri and the flag, so changing either restarts the effect.
    LaunchedEffect(uri, restarting.value) {
        // With the flag true, the effect clears it; that changes a key, so the effect launches
        // again with the flag false and then loads uri.
        if (restarting.value) {
            restarting.value = false
        } else {
            model.loadImageFromUri(uri)
        }
    }
}



/**
 * Top bar with back, crop and reset actions; crop is disabled while processing, and reset needs a
 * processed result and no running job.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EnlargeTopBar(
    onNavigateBack: () -> Unit,
    onCropClick: () -> Unit,
    onReset: () -> Unit,
    isProcessing: Boolean,
    hasProcessed: Boolean
) {
    // The title slot is left empty on purpose of layout: only the navigation icon and actions are
    // shown.
    CenterAlignedTopAppBar(
        title = {
        },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "Back",
                )
            }
        },
        actions = {
            IconButton(onClick = onCropClick, enabled = !isProcessing) {
                // The crop and reset icons receive the same flags that enable their buttons.
                CropIcon(isProcessing)
            }
            IconButton(
                onClick = onReset,
                enabled = hasProcessed && !isProcessing
            ) {
                ResetIcon(hasProcessed, isProcessing)
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = BackgroundDark
        )
    )
}

/**
 * Reads a typed Parcelable array-list extra on every API level and returns null when the extra is
 * missing.
 */
private inline fun <reified T : android.os.Parcelable> Intent.getParcelableExtraList(
    name: String
): ArrayList<T>? {
    return when {
        // From Android 13, the class-checked overload does the typing.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            getParcelableArrayListExtra(name, T::class.java)
        }

        else -> {
            // On older versions the untyped list is read, elements that are not T are dropped by
            // filterIsInstance, and the rest are copied into a new ArrayList.
            @Suppress("DEPRECATION")
            getParcelableArrayListExtra<android.os.Parcelable>(name)
                ?.filterIsInstance<T>()
                ?.let { ArrayList(it) }
        }
    }
}
