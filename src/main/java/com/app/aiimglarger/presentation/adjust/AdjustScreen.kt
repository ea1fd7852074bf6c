/*
 * Compose UI for the image adjust editor. AdjustScreen and FilterScreen both open
 * ImageAdjustScreen and differ only in which category tabs they list and which one they select
 * after loading. ImageAdjustScreen collects the ImageAdjustViewModel flows and keeps dialog,
 * toast, saving and crop flags in remembered state for the top bar and panels. handleBackPressed
 * serves the system back and is also handed to the top bar; it opens one of two dialogs or leaves.
 * Slider edits find their field in the sliders table and reach the ViewModel as a copy with that
 * one field changed.
 */
package com.app.aiimglarger.presentation.adjust

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.AdjustCategory
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.LUTItem
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.components.CropScreen
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.components.cacheImage
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import kotlinx.coroutines.launch

/** Composable pieces the Adjust screen's top bar and leave button use. */
internal object ImageAdjustScreenTexts {
    /**
     * These are held as lambdas so stringResource is called inside composition wherever the slot
     * is placed, not when the object is created.
     */
    val title: @Composable () -> Unit = { Text(stringResource(R.string.home_card_title_image_enhancement)) }
    val stopAndExitLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.btn_stop_and_exit)) }
}

/** The back button of a top bar, calling this function. */
internal fun (() -> Unit).getNavigationIconSlot(): @Composable () -> Unit = {
    IconButton(onClick = this) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
    }
}

/** The top bar's crop, reset-all and save actions. */
internal fun getActionsSlot(
    isOnlineProcessing: Boolean,
    onCropClick: () -> Unit,
    parameters: State<ImageAdjustParameters>,
    showResetAlert: MutableState<Boolean>,
    previewImage: State<Bitmap>,
    state: State<ImageAdjustState>,
    isSaving: MutableState<Boolean>,
    isAdjusting: State<Boolean>,
    viewModel: ImageAdjustViewModel,
    strSaved: String,
    strSaveFailed: String,
    saveToastMessage: MutableState<String>,
    showSaveToast: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val busy = isOnlineProcessing || state.value is ImageAdjustState.Processing
    IconButton(onClick = onCropClick, enabled = !busy) {
        // busy covers an online run and any Processing state, so crop and reset are both off while
        // an image is being worked on.
        Icon(Icons.Default.Crop, stringResource(R.string.cd_crop), tint = Color.White)
    }
    IconButton(onClick = { showResetAlert.value = true }, enabled = !busy && parameters.value.hasAnyAdjustments()) {
        // Reset only opens the confirmation; resetAll runs from that dialog. The button is
        // disabled while busy or when hasAnyAdjustments reports nothing to reset.
        Icon(Icons.Default.Refresh, stringResource(R.string.cd_reset), tint = Color.White)
    }
    TextButton(
        onClick = {
            scope.launch {
                // Without credits, the no-credits dialog opens and nothing is saved.
                if (!viewModel.canProcess()) {
                    viewModel.setShowNoCreditsDialog(true)
                } else {
                    // This is set before the save so that the Save button, whose enabled state
                    // checks isSaving, cannot start a second save. This function never sets it
                    // back itself.
                    isSaving.value = true
                    saveImageAndNotify(viewModel, strSaved, strSaveFailed, isSaving, saveToastMessage, showSaveToast)
                }
            }
        },
        enabled = !busy && !isSaving.value && !isAdjusting.value && previewImage.value.width > 0
    ) { Text(stringResource(R.string.btn_save)) }
}

/**
 * Back while working online asks before leaving, back with unsaved edits asks to discard them;
 * otherwise onBack leaves.
 */
internal fun handleAdjustBack(
    isOnlineProcessing: Boolean,
    hasUnsavedEdits: Boolean,
    onBack: () -> Unit,
    showLeaveOnlineDialog: MutableState<Boolean>,
    showDiscardDialog: MutableState<Boolean>
) {
    // Online processing is checked first. With both flags true, only the leave-online dialog
    // opens; onBack runs only when both flags are false.
    when {
        isOnlineProcessing -> showLeaveOnlineDialog.value = true
        hasUnsavedEdits -> showDiscardDialog.value = true
        else -> onBack()
    }
}

/**
 * Slider rows per category, each pairing a label resource with a parameter field. Only LIGHT,
 * COLOR and DETAIL have entries, and the screen calls getValue only for those three. The pairs
 * stand as written: slider_hue edits redhueoffset and slider_sharpen edits textures.
 */
private val sliders = mapOf(
    AdjustCategory.LIGHT to listOf(
        R.string.slider_exposure to ImageAdjustParameters::exposure,
        R.string.slider_brightness to ImageAdjustParameters::brightness,
        R.string.slider_highlights to ImageAdjustParameters::highlights,
        R.string.slider_shadows to ImageAdjustParameters::shadows,
        R.string.slider_whites to ImageAdjustParameters::whites,
        R.string.slider_blacks to ImageAdjustParameters::blacks
    ),
    AdjustCategory.COLOR to listOf(
        R.string.slider_saturation to ImageAdjustParameters::saturation,
        R.string.slider_vibrance to ImageAdjustParameters::vibrance,
        R.string.slider_temperature to ImageAdjustParameters::temperature,
        R.string.slider_tint to ImageAdjustParameters::tint,
        R.string.slider_hue to ImageAdjustParameters::redhueoffset
    ),
    AdjustCategory.DETAIL to listOf(
        R.string.slider_clarity to ImageAdjustParameters::clarity,
        R.string.slider_sharpness to ImageAdjustParameters::sharpness,
        R.string.slider_sharpen to ImageAdjustParameters::textures,
        R.string.slider_dehaze to ImageAdjustParameters::dehaze,
        R.string.slider_noise_reduction to ImageAdjustParameters::denoise,
        R.string.slider_vignette to ImageAdjustParameters::vignette
    )
)

/**
 * Returns a copy of the parameters with one field replaced and leaves the receiver unchanged.
 * Property references compare by equality. Any field not listed, vignette included, lands in the
 * else branch and sets vignette.
 */
private fun ImageAdjustParameters.with(field: kotlin.reflect.KProperty1<ImageAdjustParameters, Float>, value: Float) = when (field) {
    ImageAdjustParameters::exposure -> copy(exposure = value)
    ImageAdjustParameters::brightness -> copy(brightness = value)
    ImageAdjustParameters::highlights -> copy(highlights = value)
    ImageAdjustParameters::shadows -> copy(shadows = value)
    ImageAdjustParameters::whites -> copy(whites = value)
    ImageAdjustParameters::blacks -> copy(blacks = value)
    ImageAdjustParameters::saturation -> copy(saturation = value)
    ImageAdjustParameters::vibrance -> copy(vibrance = value)
    ImageAdjustParameters::temperature -> copy(temperature = value)
    ImageAdjustParameters::tint -> copy(tint = value)
    ImageAdjustParameters::redhueoffset -> copy(redhueoffset = value)
    ImageAdjustParameters::clarity -> copy(clarity = value)
    ImageAdjustParameters::sharpness -> copy(sharpness = value)
    ImageAdjustParameters::textures -> copy(textures = value)
    ImageAdjustParameters::dehaze -> copy(dehaze = value)
    ImageAdjustParameters::denoise -> copy(denoise = value)
    else -> copy(vignette = value)
}

/** Light, colour and detail sliders, LUTs, presets and the online Magic enhance. */
@Composable
fun AdjustScreen(onBack: () -> Unit, pendingImageUri: Uri?, onNavigateToPurchase: () -> Unit = {}) {
    // There is no initial category, so the loading effect leaves the ViewModel's selected category
    // as it is.
    ImageAdjustScreen(onBack, pendingImageUri, AdjustCategory.entries, null, onNavigateToPurchase)
}

/** The same editor opened on its filter presets, with LUTs beside them. */
@Composable
fun FilterScreen(onBack: () -> Unit, pendingImageUri: Uri?, onNavigateToPurchase: () -> Unit = {}) {
    // Only the preset and LUT tabs are listed, and PRESET is selected after each image load.
    ImageAdjustScreen(onBack, pendingImageUri, listOf(AdjustCategory.PRESET, AdjustCategory.LUT), AdjustCategory.PRESET, onNavigateToPurchase)
}

/**
 * Shared body of both screens. The ViewModel comes from Hilt unless one is passed.
 */
@Composable
private fun ImageAdjustScreen(
    onBack: () -> Unit,
    pendingImageUri: Uri?,
    categories: List<AdjustCategory>,
    initialCategory: AdjustCategory?,
    onNavigateToPurchase: () -> Unit,
    viewModel: ImageAdjustViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // state and parameters stay State objects rather than delegated values so they can be handed
    // to the top bar and read live there.
    val state = viewModel.state.collectAsState()
    val parameters = viewModel.parameters.collectAsState()
    val preview by viewModel.previewImage.collectAsState()
    val compareOriginal by viewModel.compareOriginalImage.collectAsState()
    val showCompare by viewModel.showCompare.collectAsState()
    val isAdjusting = viewModel.isAdjusting.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val progress by viewModel.processingProgress.collectAsState()
    val showNoCredits by viewModel.showNoCreditsDialog.collectAsState()
    // This is true only for a Processing state while the model type is ONLINE. A Processing run of
    // any other model leaves it false, so the progress bar, the Magic button lock and the
    // leave-online dialog ignore that run.
    val isOnlineProcessing = state.value is ImageAdjustState.Processing && viewModel.modelType.collectAsState().value == ModelType.ONLINE
    // The dialog, saving and toast flags survive recomposition but are dropped when the screen
    // leaves composition.
    val showResetAlert = remember { mutableStateOf(false) }
    val showLeaveOnlineDialog = remember { mutableStateOf(false) }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val saveToastMessage = remember { mutableStateOf("") }
    val showSaveToast = remember { mutableStateOf(false) }
    // A non-null uri places CropScreen over the editor.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // These strings are resolved here because stringResource is composable and cannot be called
    // from the save coroutine.
    val strSaved = stringResource(R.string.toast_saved_to_album)
    val strSaveFailed = stringResource(R.string.toast_failed_to_save)

    // This effect runs again whenever pendingImageUri changes. loadImage is called before
    // selectCategory, so FilterScreen selects PRESET after each load.
    LaunchedEffect(pendingImageUri) {
        viewModel.loadImage(pendingImageUri)
        if (initialCategory != null) viewModel.selectCategory(initialCategory)
    }
    // Setting showSaveToast back to false changes the key, so the next true restarts the effect
    // and shows the new message.
    LaunchedEffect(showSaveToast.value) {
        if (showSaveToast.value) {
            Toast.makeText(context, saveToastMessage.value, Toast.LENGTH_SHORT).show()
            showSaveToast.value = false
        }
    }
    // The effect restarts on each new state value, and an Error shows its message once as a long
    // toast.
    LaunchedEffect(state.value) {
        (state.value as? ImageAdjustState.Error)?.let { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    }
    // Rebuilt on every recomposition so the captured flags match the current state; the same
    // object goes to BackHandler and to the top bar.
    val handleBackPressed = AdjustBackAction(
        isOnlineProcessing, parameters.value.hasAnyAdjustments(), onBack, showLeaveOnlineDialog, showDiscardDialog
    )
    // The handler is always enabled, so the system back never leaves the screen without going
    // through handleAdjustBack.
    BackHandler(onBack = handleBackPressed)

    // A 1x1 placeholder stands in while preview is null, so the top bar always gets a bitmap. A
    // fresh state is made for each new preview bitmap.
    val previewState = remember(preview) { mutableStateOf(preview ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) }
    Scaffold(
        topBar = {
            ImageAdjustScreenTopAppBar(
                handleBackPressed, isOnlineProcessing,
                {
                    // The crop starts from the unedited image; the edits are applied to the result again.
                    viewModel.originalImage.value?.let { cropUri = cacheImage(context, it, "adjust_crop") }
                },
                parameters, showResetAlert, previewState, state, isSaving, isAdjusting, viewModel,
                strSaved, strSaveFailed, saveToastMessage, showSaveToast
            )()
        },
        containerColor = Color(0xFF121212)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().pointerInput(viewModel) {
                    // Taps on the image area go to ImageAdjustTapGesture. Keying on viewModel
                    // restarts the detector only if the ViewModel instance changes.
                    with(ImageAdjustTapGesture(viewModel)) { detectCompareTaps() }
                },
                contentAlignment = Alignment.Center
            ) {
                // With compare on, the original is shown, falling back to the preview when there
                // is none. When both are null the area stays empty.
                val shown = if (showCompare) compareOriginal ?: preview else preview
                shown?.let {
                    Image(it.asImageBitmap(), stringResource(R.string.cd_preview), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            // The progress bar appears only for online runs.
            if (isOnlineProcessing) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            }
            when (selectedCategory) {
                // selectedCategory is a delegated value, so it is not smart-cast. The !! is
                // reached only in this non-null branch, and getValue finds all three keys in
                // sliders.
                AdjustCategory.LIGHT, AdjustCategory.COLOR, AdjustCategory.DETAIL ->
                    sliders.getValue(selectedCategory!!).forEach { (label, field) ->
                        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(label), color = Color.White, modifier = Modifier.weight(0.35f))
                            // Each slider spans -1..1. The lambda given to updateParameter has the
                            // parameters as receiver, so with() returns a copy that changes only
                            // this field.
                            Slider(
                                value = field.get(parameters.value),
                                onValueChange = { v -> viewModel.updateParameter { with(field, v) } },
                                valueRange = -1f..1f,
                                modifier = Modifier.weight(0.65f)
                            )
                        }
                    }
                AdjustCategory.LUT -> LutPanel(viewModel)
                AdjustCategory.PRESET -> PresetPanel(viewModel)
                // The model type is switched to ONLINE before applyAdjustments so the resulting
                // Processing state counts as online. Without credits, the no-credits dialog opens
                // instead.
                AdjustCategory.MAGIC -> Button(
                    onClick = {
                        scope.launch {
                            if (viewModel.canProcess()) {
                                viewModel.setModelType(ModelType.ONLINE)
                                viewModel.applyAdjustments()
                            } else {
                                viewModel.setShowNoCreditsDialog(true)
                            }
                        }
                    },
                    enabled = !isOnlineProcessing,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                ) { Text(stringResource(R.string.btn_upload_magic_sharpening)) }
                // No selected category shows no panel, leaving only the preview and the tabs.
                null -> Unit
            }
            // The tabs list only the categories this screen was opened with, and the selected one
            // is drawn in PrimaryBlue.
            LazyRow(
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                items(categories) { category ->
                    Text(
                        stringResource(category.labelRes),
                        color = if (category == selectedCategory) PrimaryBlue else Color.White,
                        modifier = Modifier.clickable { viewModel.selectCategory(category) }.padding(6.dp)
                    )
                }
            }
        }
    }

    // Confirming calls resetAll and then closes the dialog; dismissing or cancelling only closes
    // it.
    if (showResetAlert.value) {
        AlertDialog(
            onDismissRequest = { showResetAlert.value = false },
            title = { Text(stringResource(R.string.dialog_title_reset_all_changes)) },
            text = { Text(stringResource(R.string.dialog_msg_reset_all_changes)) },
            confirmButton = { TextButton(onClick = { viewModel.resetAll(); showResetAlert.value = false }) { Text(stringResource(R.string.btn_reset)) } },
            dismissButton = { TextButton(onClick = { showResetAlert.value = false }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    // The confirm button comes from ImageAdjustLeaveButton, which receives the ViewModel, onBack
    // and this dialog's flag.
    if (showLeaveOnlineDialog.value) {
        AlertDialog(
            onDismissRequest = { showLeaveOnlineDialog.value = false },
            title = { Text(stringResource(R.string.dialog_title_leave_page)) },
            text = { Text(stringResource(R.string.dialog_msg_leave_online)) },
            confirmButton = { ImageAdjustLeaveButton(viewModel, onBack, showLeaveOnlineDialog)() },
            dismissButton = { TextButton(onClick = { showLeaveOnlineDialog.value = false }) { Text(stringResource(R.string.btn_stay_here)) } }
        )
    }
    // Discard closes the dialog before calling onBack; keep editing only closes it.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text(stringResource(R.string.dialog_title_discard_changes)) },
            text = { Text(stringResource(R.string.dialog_msg_discard_changes)) },
            confirmButton = { TextButton(onClick = { showDiscardDialog.value = false; onBack() }) { Text(stringResource(R.string.btn_discard)) } },
            dismissButton = { TextButton(onClick = { showDiscardDialog.value = false }) { Text(stringResource(R.string.btn_keep_editing)) } }
        )
    }
    // Each of the three actions hides the no-credits dialog first. The rewarded ad is requested
    // only when the context is an Activity.
    NoCreditsAlertDialog(
        showNoCredits,
        { viewModel.setShowNoCreditsDialog(false) },
        { viewModel.setShowNoCreditsDialog(false); (context as? Activity)?.let(viewModel::showRewardedAd) },
        { viewModel.setShowNoCreditsDialog(false); onNavigateToPurchase() }
    )
    // Cancelling the crop only clears cropUri. Finishing loads the cropped uri into the ViewModel
    // and then clears cropUri, which removes CropScreen.
    cropUri?.let { uri ->
        CropScreen(uri, { cropUri = null }, { cropped -> viewModel.loadImage(cropped); cropUri = null })
    }
}

/**
 * The background fills the 64dp tile and the image is inset by 3dp, so a selected item shows a 3dp
 * PrimaryBlue frame. With no bitmap, the tile stays empty.
 */
@Composable
private fun Thumbnail(label: String, selected: Boolean, bitmap: Bitmap?, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(if (selected) PrimaryBlue else Color(0xFF2C2C2E))) {
            bitmap?.let { Image(it.asImageBitmap(), null, modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Crop) }
        }
        Text(label, color = if (selected) PrimaryBlue else Color.White)
    }
}

/**
 * LUT thumbnails are remembered per LUT id and thumbnailVersion. When the version changes, every
 * thumbnail is cleared and generated again.
 */
@Composable
private fun LutPanel(viewModel: ImageAdjustViewModel) {
    val selected by viewModel.selectedLUT.collectAsState()
    val showIntensity by viewModel.showLUTIntensity.collectAsState()
    val intensity by viewModel.currentLUTIntensity.collectAsState()
    val version by viewModel.thumbnailVersion.collectAsState()
    Text(stringResource(R.string.label_select_lut_filter), color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(horizontal = 16.dp))
    // The intensity slider appears only while the ViewModel reports showLUTIntensity, and it uses
    // the Slider default range of 0..1.
    if (showIntensity) {
        Slider(value = intensity, onValueChange = viewModel::updateLUTIntensity, modifier = Modifier.padding(horizontal = 16.dp))
    }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keying items by id keeps each thumbnail state with its LUT if the list order changes.
        items(viewModel.getAllLUTs(), key = LUTItem::id) { lut ->
            val thumbnail = remember(lut.id, version) { mutableStateOf<Bitmap?>(null) }
            // The callback writes into this item's state, which recomposes the Thumbnail with the
            // new bitmap.
            LaunchedEffect(lut.id, version) { viewModel.generateLUTThumbnail(lut) { thumbnail.value = it } }
            Thumbnail(lut.name, lut.id == selected?.id, thumbnail.value) { viewModel.applyLUT(lut) }
        }
    }
}

/**
 * The category chips come from getAvailablePresetCategories, and the preset row is filtered by the
 * name of the selected category.
 */
@Composable
private fun PresetPanel(viewModel: ImageAdjustViewModel) {
    val selected by viewModel.selectedPreset.collectAsState()
    val showIntensity by viewModel.showPresetIntensity.collectAsState()
    val intensity by viewModel.currentPresetIntensity.collectAsState()
    val category = viewModel.selectedPresetCategory.collectAsState()
    val version by viewModel.thumbnailVersion.collectAsState()
    val categories = viewModel.getAvailablePresetCategories()
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each chip gets its index, the full category list and the shared selected-category state.
        items(categories.size) { index -> AdjustFeatureControlPanelItem(index, categories, category, viewModel) }
    }
    if (showIntensity) {
        Slider(value = intensity, onValueChange = viewModel::updatePresetIntensity, modifier = Modifier.padding(horizontal = 16.dp))
    }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Presets are fetched by the selected category's name, so changing the category swaps the
        // whole row.
        items(viewModel.getPresetsByCategory(category.value.name), key = FilterPreset::id) { preset ->
            val thumbnail = remember(preset.id, version) { mutableStateOf<Bitmap?>(null) }
            val loading = remember(preset.id, version) { mutableStateOf(true) }
            // The LoadPresetThumbnail object serves as the effect's block and receives both
            // states. They start again as null and true whenever the preset id or thumbnailVersion
            // changes.
            LaunchedEffect(preset.id, version, block = LoadPresetThumbnail(viewModel, preset, thumbnail, loading))
            Thumbnail(preset.name, preset.id == selected?.id, thumbnail.value) { viewModel.applyPreset(preset) }
        }
    }
}
