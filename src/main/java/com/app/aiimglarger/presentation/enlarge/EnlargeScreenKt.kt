package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.ScaleOption

/**
 * Shows the selected image with enlarge controls. It shows a spinner while loading and an empty
 * state when no image is selected.
 */
@Composable
fun EnlargeScreen(
    initialUri: Uri? = null,
    onBack: () -> Unit,
    onSaveSuccess: () -> Unit,
    onSettingsClick: () -> Unit = {},
    viewModel: EnlargeViewModel = hiltViewModel(),
    showAdvanced: Boolean = false
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Reloads only when the passed URI changes. A null URI leaves the current state untouched.
    LaunchedEffect(initialUri) {
        initialUri?.let { viewModel.loadImage(it) }
    }

    // Keyed on the error value, so a new error cancels a snackbar still showing and starts over
    // with the new one. clearError runs only after showSnackbar returns, which happens when the
    // snackbar is dismissed or times out, so each error stays in state for as long as it is on
    // screen.
    LaunchedEffect(state.error) {
        state.error?.let { error ->
            val message = when (error) {
                is EnlargeError.Resource -> error.id
                is EnlargeError.Processing -> error.result.errorCode
                is EnlargeError.Save -> error.errorCode
                is EnlargeError.Text -> error.message
            }
            snackbarHostState.showSnackbar(message)
            viewModel.clearError()
        }
    }

    // Keyed on Unit, so one collector lives as long as this screen is composed. showSnackbar
    // suspends, so onSaveSuccess runs only after the snackbar is gone. Further save events wait
    // until then, because collect handles them one at a time.
    LaunchedEffect(Unit) {
        viewModel.saveSuccess.collect {
            snackbarHostState.showSnackbar("Saved to gallery!")
            onSaveSuccess()
        }
    }

    // The title shows the current processing stage. Back cancels any running processing before
    // calling onBack.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = state.currentStage,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            viewModel.cancelProcessing()
                            onBack()
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                            tint = Color.White
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onSettingsClick) {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = stringResource(R.string.settings),
                            tint = Color.White.copy(alpha = 0.7f)
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        },
        containerColor = Color.Black
    ) { paddingValues ->
        when {
            // Loading is checked first, so the spinner replaces the editor even when an image is
            // already selected.
            state.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Color.White)
                }
            }

            // This branch runs only when selectedImageUri is non-null. The !! below restates that,
            // because a delegated state property cannot be smart-cast.
            state.selectedImageUri != null -> {
                BoxWithConstraints(modifier = Modifier.padding(paddingValues)) {
                    // At 700dp and wider, the controls get a fixed 380dp column. Narrower screens
                    // split the width 55/45 instead.
                    val isWide = maxWidth >= 700.dp
                    if (isWide) {
                        Row(modifier = Modifier.fillMaxSize()) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.Center
                            ) {
                                PreviewArea(
                                    originalUri = state.selectedImageUri!!,
                                    processedImage = state.processedImage,
                                    isProcessing = state.isProcessing
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .width(380.dp)
                                    .fillMaxHeight()
                            ) {
                                ControlPanel(
                                    originalWidth = state.originalWidth,
                                    originalHeight = state.originalHeight,
                                    outputWidth = state.outputWidth,
                                    outputHeight = state.outputHeight,
                                    options = state.options,
                                    onOptionsChange = { viewModel.updateOptions(it) },
                                    isProcessing = state.isProcessing,
                                    isSaving = state.isSaving,
                                    processedImage = state.processedImage,
                                    progress = state.progress,
                                    processingStage = state.currentStage,
                                    isOutputLimited = state.isOutputLimited,
                                    showAdvanced = showAdvanced,
                                    onProcess = { viewModel.processImage() },
                                    onSave = { viewModel.saveImage() }
                                )
                            }
                        }
                    } else {
                        // Compact: preview + controls side by side.
                        Row(modifier = Modifier.fillMaxSize()) {
                            Box(
                                modifier = Modifier
                                    .weight(0.55f)
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.Center
                            ) {
                                PreviewArea(
                                    originalUri = state.selectedImageUri!!,
                                    processedImage = state.processedImage,
                                    isProcessing = state.isProcessing
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .weight(0.45f)
                                    .fillMaxHeight()
                            ) {
                                ControlPanel(
                                    originalWidth = state.originalWidth,
                                    originalHeight = state.originalHeight,
                                    outputWidth = state.outputWidth,
                                    outputHeight = state.outputHeight,
                                    options = state.options,
                                    onOptionsChange = { viewModel.updateOptions(it) },
                                    isProcessing = state.isProcessing,
                                    isSaving = state.isSaving,
                                    processedImage = state.processedImage,
                                    progress = state.progress,
                                    processingStage = state.currentStage,
                                    isOutputLimited = state.isOutputLimited,
                                    showAdvanced = showAdvanced,
                                    onProcess = { viewModel.processImage() },
                                    onSave = { viewModel.saveImage() },
                                    bottomPadding = 88.dp
                                )
                            }
                        }
                    }
                }
            }

            else -> EmptyState(modifier = Modifier.padding(paddingValues))
        }
    }
}

/**
 * Holds the settings and the single process/save button. Model and scale pickers are disabled
 * while processing or saving.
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
    // Held with remember, not rememberSaveable, so the open dialog is not restored after the
    // activity is recreated.
    var showResolutionLimitDialog by remember { mutableStateOf(false) }

    // Applies only to ONLINE and trips when either side is over 12000. For example, 4000×3000 at
    // 4x gives 16000×12000 and exceeds on width alone, while exactly 12000 does not exceed.
    val exceedsOnlineLimit = options.modelType == ModelType.ONLINE &&
            (outputWidth > 12000 || outputHeight > 12000)

    // The column is capped at 560dp and centred, so the controls stop stretching in the wide
    // layout.
    Box(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)),
        contentAlignment = Alignment.TopCenter
    ) {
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

            // Branch order sets the priority: the output-limited warning hides the stay-on-screen
            // hint even during offline processing.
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
                // Shown only while processing on-device.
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

    // Opened from either info icon in ResolutionInfo. Both the dismiss request and the button
    // close it.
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
                    ModelType.ONLINE -> "Cloud (Best Quality)"
                    ModelType.OFFLINE -> "On-Device (Private)"
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun ScaleSelection(
    selectedOption: ScaleOption,
    onOptionChange: (ScaleOption) -> Unit,
    enabled: Boolean,
    showAdvanced: Boolean = false
) {
    // take(3) uses declaration order. When showAdvanced is false and the selected option is beyond
    // the first three, no segment appears selected.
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
            label = { "${it}x" },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows equal-width segments for the given options. Selection is decided by ==, and taps are
 * ignored while disabled.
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
                0 -> RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)
                options.lastIndex -> RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)
                else -> RoundedCornerShape(0.dp)
            }
            val isSelected = selected == option
            // clip comes before background and clickable, so the fill and ripple follow the
            // rounded segment shape. padding is applied last, so it only insets the label.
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
            // A 1dp divider goes between segments and is never added after the last one.
            if (index < options.lastIndex) {
                Box(modifier = Modifier.width(1.dp).height(44.dp).background(Color(0xFF3A3A3C)))
            }
        }
    }
}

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
    // The factor comes from widths only. For example, 1000 to 4000 shows "4x", 1000 to 2500 shows
    // "2.5x", and 1000 to 3333 shows "3.3x". Equal widths, or a zero width before dimensions are
    // known, show "-" and avoid dividing by zero.
    val scaleLabel = if (originalWidth > 0 && outputWidth > 0 && outputWidth != originalWidth) {
        val scaleFactor = outputWidth.toFloat() / originalWidth.toFloat()
        val formattedScale = if (scaleFactor % 1f == 0f) {
            scaleFactor.toInt().toString()
        } else {
            // Locale.US keeps the decimal point as "." whatever the device locale is.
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
                val label = when {
                    hasImage && isOutputLimited -> "Auto-limited (Heap Safety)"
                    hasImage -> "Ready"
                    else -> "Original Source"
                }
                
                // This branch is chosen by matching the label text, so the heap-limited wording
                // above must keep the "Auto-limited" substring or the warning styling and info
                // icon disappear.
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
                    // The online-limit icon appears only in the non-limited branch. When the
                    // output was auto-limited, the icon above already opens the same dialog.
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
    // One button serves both steps. It saves once a processed image exists and otherwise starts
    // processing. It is disabled while either step runs, so repeat taps cannot queue work.
    Button(
        onClick = { if (processedImage != null) onSave() else onProcess() },
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = !isProcessing && !isSaving,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black,
            disabledContainerColor = Color.White.copy(alpha = 0.25f),
            disabledContentColor = Color.Black.copy(alpha = 0.4f)
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Processing is checked before saving, so if both flags are set the processing
            // indicator wins.
            when {
                isProcessing -> {
                    // Determinate progress offline, indeterminate spinner online
                    if (isOffline) {
                        // This call sits inside the offline branch. Its first composition starts
                        // at the current progress rather than sweeping up from zero, and it then
                        // eases toward each new value over 300 ms.
                        val animProgress by animateFloatAsState(
                            targetValue = progress,
                            animationSpec = tween(300),
                            label = "progress"
                        )
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = Color.Black,
                            progress = { animProgress }
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = Color.Black
                        )
                    }
                    Spacer(modifier = Modifier.size(8.dp))
                }

                isSaving -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.Black
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                }

                processedImage != null -> {
                    Icon(
                        Icons.Default.Bolt,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                }
            }

            Text(
                text = when {
                    // Uses the raw progress, not the animated value, so the percentage can run
                    // ahead of the ring. toInt truncates, so 0.456 shows "45%".
                    isProcessing && isOffline -> processingStage.ifBlank { "Processing..." } +
                            " ${(progress * 100).toInt()}%"
                    // A blank stage falls back to a generic label so the button never shows empty
                    // text.
                    isProcessing -> processingStage.ifBlank { "Processing..." }
                    isSaving -> "Saving..."
                    processedImage != null -> "Save to Gallery"
                    else -> "Enlarge Image"
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
