package com.app.aiimglarger.presentation.enlarge

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.theme.backgroundDark
import java.io.File
import java.io.FileOutputStream

@Composable
fun EnlargeScreen(
    viewModel: EnlargeViewModel,
    onBack: () -> Unit,
    onUpgradeClick: (String) -> Unit,
    openGallery: () -> Unit,
    selectedUri: Uri
) {
    val isProcessing by viewModel.isProcessing.collectAsState()
    val processedBitmap by viewModel.processedImage.collectAsState()
    val actualSize by viewModel.actualSize.collectAsState()
    val errorMessage by viewModel.error.collectAsState()
    val canSave by viewModel.canSave.collectAsState()

    val isOnline = rememberInternetState()

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // ===== DIALOG STATES =====
    var showCancelOfflineDialog by remember { mutableStateOf(false) }
    var showLeaveOnlineDialog by remember { mutableStateOf(false) }
    var isRestarting by remember { mutableStateOf(false) }
    var wasBackgroundCancelled by remember { mutableStateOf(false) }
    var showOptionsChangeDialog by remember { mutableStateOf(false) }
    var pendingOptions by remember { mutableStateOf<EnlargerOptions?>(null) }

    // ===== OPTIONS & CROP =====
    val options by viewModel.options.collectAsState()
    val imageSize by viewModel.selectedImageSize.collectAsState()
    val uiState by viewModel.uiState.collectAsState()

    var showCropScreen by remember { mutableStateOf(false) }
    var cropSourceUri by remember { mutableStateOf<Uri?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Latest values read by the lifecycle observer
    val currentIsProcessing by rememberUpdatedState(isProcessing)
    // The observer is created once per owner, so it reads these updated states rather than values
    // captured at its first composition.
    val currentModelType by rememberUpdatedState(options.modelType)

    // Offline processing is cancelled when the screen stops and restarted when it starts again
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Only offline processing is stopped in the background. The flag records that
                    // this screen did the cancelling, so the next start knows to resume.
                    if (currentIsProcessing && currentModelType == ModelType.OFFLINE) {
                        wasBackgroundCancelled = true
                        viewModel.cancelProcessing()
                    }
                }

                Lifecycle.Event.ON_START -> {
                    if (wasBackgroundCancelled) {
                        // The flag is cleared before restarting, so a later start without a new
                        // cancel does not run processing again.
                        wasBackgroundCancelled = false
                        isRestarting = true
                        viewModel.startProcessing()
                    }
                }

                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(Unit) {
    }

    BackHandler {
        // While processing, back asks for confirmation with a dialog that depends on the model
        // type. Otherwise it leaves at once.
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

    // Writes the selected image to a temporary file and opens the crop screen with it
    val onCropClick: () -> Unit = onCropClick@{
        // With no selected image, crop does nothing.
        val bitmap = viewModel.selectedImage.value ?: return@onCropClick
        // The timestamp gives each crop attempt its own cache file name.
        val tempFile = File(context.cacheDir, "temp_crop_${System.currentTimeMillis()}.jpg")

        // The stream is closed by use before the uri is handed to the crop screen. JPEG quality is
        // 95.
        FileOutputStream(tempFile).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }

        // FileProvider throws IllegalArgumentException if this authority or the cache path is not
        // configured for the provider.
        cropSourceUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempFile
        )
        showCropScreen = true
    }

    // Changing model or scale after a result exists asks for confirmation first
    val onOptionsChange: (EnlargerOptions) -> Unit = { newOptions ->
        val hasResult = processedBitmap != null
        val modelChanged = newOptions.modelType != options.modelType
        val scaleChanged = newOptions.scaleMultiple != options.scaleMultiple

        if (hasResult && (modelChanged || scaleChanged)) {
            // Only a model or scale change is held back for confirmation. Other option changes are
            // applied immediately.
            pendingOptions = newOptions
            showOptionsChangeDialog = true
        } else {
            viewModel.updateOptions(newOptions)
        }
    }

    // The cropped image is loaded as the new selected image, replacing the one that was cropped.
    val onCropDone: (Uri) -> Unit = { croppedUri ->
        showCropScreen = false
        viewModel.loadImageFromUri(croppedUri)
    }

    // ==================== CANCEL OFFLINE DIALOG ====================
    if (showCancelOfflineDialog) {
    }

    // ==================== LEAVE ONLINE DIALOG ====================
    if (showLeaveOnlineDialog) {
    }

    // ==================== OPTIONS CHANGE DIALOG ====================
    if (showOptionsChangeDialog && pendingOptions != null) {
    }

    // ==================== CROP SCREEN ====================
    if (showCropScreen) {
        cropSourceUri?.let { cropUri ->
        }
    }

    // ==================== MAIN UI ====================
}

/**
 * This is true only when a result exists and the current model is online.
 */
@Composable
private fun hasOnlineResult(
    processedBitmap: android.graphics.Bitmap?,
    options: EnlargerOptions
) = processedBitmap != null && options.modelType == ModelType.ONLINE

@Composable
private fun imageLoaderEffect(
    model: EnlargeViewModel,
    uri: Uri,
    restarting: MutableState<Boolean>
) {
    // The flag is a key, so changing it reruns the effect. A true flag is reset here instead of
    // loading the image from the uri.
    LaunchedEffect(uri, restarting.value) {
        if (restarting.value) {
            restarting.value = false
        } else {
            model.loadImageFromUri(uri)
        }
    }
}


@Composable
private fun OfflineCancelDialog(
    onDismiss: () -> Unit,
    onExit: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
        },
        title = {
        },
        text = {
        },
        confirmButton = {
        },
        dismissButton = {
        },
        containerColor = ColorDark
    )
}


@Composable
private fun LeaveOnlineDialog(
    onDismiss: () -> Unit,
    onCancelAll: () -> Unit,
    onKeepOnline: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
        },
        title = {
        },
        text = {
        },
        confirmButton = {
        },
        dismissButton = {
        },
        containerColor = ColorDark
    )
}


@Composable
private fun OptionsChangeDialog(
    onDismiss: () -> Unit,
    onApply: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
        },
        text = {
        },
        confirmButton = {
        },
        dismissButton = {
        },
        containerColor = ColorDark
    )
}

private fun buildResultFileName(
    options: EnlargerOptions,
    size: Pair<Int, Int>
): String {
    val mode = if (options.modelType == ModelType.OFFLINE) "OFF" else "ON"
    // A fractional scale is truncated, so 2.5 becomes 2. With OFFLINE, scale 2.0 and size 400 by
    // 300, the name is "Enlarged_OFF_x2_800_600" with no extension.
    val scale = options.scaleMultiple.toInt()
    val width = size.first * scale
    val height = size.second * scale
    return "Enlarged_${mode}_x${scale}_${width}_${height}"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EnlargeTopBar(
    onNavigateBack: () -> Unit,
    onCropClick: () -> Unit,
    onReset: () -> Unit,
    isProcessing: Boolean,
    hasProcessed: Boolean
) {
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
                Icon(
                    imageVector = Icons.Default.Crop,
                    contentDescription = "Crop",
                    tint = if (isProcessing) Color.Gray.copy(alpha = 0.3f)
                    else Color.White
                )
            }
            IconButton(
                onClick = onReset,
                enabled = hasProcessed && !isProcessing
            ) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Reset",
                    tint = if (hasProcessed && !isProcessing)
                        Color.White
                    else
                        Color.Gray.copy(alpha = 0.3f)
                )
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = backgroundDark
        )
    )
}

/**
 * Returns null when the extra is missing. On API 33 and later the typed overload is used.
 */
private inline fun <reified T : android.os.Parcelable> Intent.getParcelableExtraList(
    name: String
): ArrayList<T>? {
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            getParcelableArrayListExtra(name, T::class.java)
        }

        else -> {
            // Older APIs use the untyped call. Elements that are not T are dropped and the rest
            // are put in a new ArrayList.
            @Suppress("DEPRECATION")
            getParcelableArrayListExtra(name)
                ?.filterIsInstance<T>()
                ?.let { ArrayList(it) }
        }
    }
}
