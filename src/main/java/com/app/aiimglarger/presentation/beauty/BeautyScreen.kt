/*
 * Face retouch editing screen built on BeautyViewModel. The chosen feature tab shows sliders that
 * read and write BeautyParameters fields through the beautySliders table, while the Magic tab
 * sends the image for online processing once the view model allows it. Holding a finger on the
 * preview swaps in the original image for comparison. The crop action hands the unedited image to
 * CropScreen and loads the cropped result back into the view model. Back handling, the exit dialog
 * and the no-credits dialog share the same MutableState holders, such as showExitDialog and
 * isSaving, so each action sees the state the others set.
 */
package com.app.aiimglarger.presentation.beauty

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.components.CropScreen
import com.app.aiimglarger.presentation.components.NoCreditsAlertDialog
import com.app.aiimglarger.presentation.components.cacheImage
import com.app.aiimglarger.presentation.theme.PrimaryBlue
import kotlinx.coroutines.launch

/**
 * This is called from a coroutine launched by the Magic button, so the credit check and the
 * processing run outside composition.
 */
private suspend fun applyOnlineBeautyIfAllowed(viewModel: BeautyViewModel) {
    // Without credits only the dialog is shown; the model type stays unchanged and no effects run.
    if (!viewModel.canProcess()) {
        viewModel.setShowNoCreditsDialog(true)
    } else {
        // The model type is set before processing starts so that isOnlineProcessing, which needs
        // ONLINE and a Processing state together, turns true for this run and locks the sliders
        // and the Magic button.
        viewModel.setModelType(ModelType.ONLINE)
        viewModel.applyBeautyEffects()
    }
}

// Compare mode is on only while the finger is held down.
private suspend fun PointerInputScope.detectCompareGestures(viewModel: BeautyViewModel) {
    // toggleCompare runs on press and again after tryAwaitRelease, which returns on release or
    // cancel, so compare mode is turned off even when the gesture is cancelled.
    detectTapGestures(
        onPress = { _ ->
            viewModel.toggleCompare()
            tryAwaitRelease()
            viewModel.toggleCompare()
        }
    )
}

/** Title and save-button content of the Beauty top bar. */
internal object BeautyScreenComposables {
    /**
     * Both lambdas are stored once in this object, so each use hands over the same instance
     * instead of building a new one.
     */
    val titleContent: @Composable () -> Unit = { Text(stringResource(R.string.home_card_title_face_retouch)) }
    val saveButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.btn_save), color = Color.White) }
}

/**
 * The no-credits dialog's purchase action: closes the dialog and, unless a save is running,
 * leaves for the purchase screen when there is neither a credit nor a subscription.
 */
internal fun handleNoCreditsPurchase(
    hasCredits: Boolean,
    isSubscribed: Boolean,
    onNavigateToSubscription: () -> Unit,
    showExitDialog: MutableState<Boolean>,
    isSaving: MutableState<Boolean>
) {
    // The dialog closes first on every path, even when navigation is then skipped.
    showExitDialog.value = false
    // Navigation needs all three conditions: with isSaving, hasCredits and isSubscribed all false
    // the purchase screen opens, while a running save or any credit keeps the user here.
    if (!isSaving.value && !hasCredits && !isSubscribed) onNavigateToSubscription()
}

/**
 * Declaration order is the tab order, because the LazyRow lists BeautyFeature.entries.
 */
private enum class BeautyFeature(val labelRes: Int) {
    FACE(R.string.beauty_feature_face),
    EYES(R.string.beauty_feature_eyes),
    EYE_SIZE(R.string.beauty_feature_eye_size),
    BROWS(R.string.beauty_feature_brows),
    LIPS(R.string.beauty_feature_lips),
    MAGIC(R.string.beauty_feature_magic)
}

/**
 * Each Triple is a label resource, a getter and a copy-based setter for one BeautyParameters
 * field; EYES reuses the brightening label but writes eyeBrightening. MAGIC has no entry, and the
 * MAGIC branch before the slider loop keeps getValue from ever being asked for it.
 */
private val beautySliders: Map<BeautyFeature, List<Triple<Int, (BeautyParameters) -> Float, (BeautyParameters, Float) -> BeautyParameters>>> = mapOf(
    BeautyFeature.FACE to listOf(
        Triple(R.string.slider_smoothing, { p: BeautyParameters -> p.smoothing }, { p: BeautyParameters, v: Float -> p.copy(smoothing = v) }),
        Triple(R.string.slider_brightening, { p: BeautyParameters -> p.brightening }, { p: BeautyParameters, v: Float -> p.copy(brightening = v) }),
        Triple(R.string.slider_tone_uniformity, { p: BeautyParameters -> p.toneUniformity }, { p: BeautyParameters, v: Float -> p.copy(toneUniformity = v) }),
        Triple(R.string.slider_shadow_lightening, { p: BeautyParameters -> p.shadowLightening }, { p: BeautyParameters, v: Float -> p.copy(shadowLightening = v) }),
        Triple(R.string.slider_face_slimming, { p: BeautyParameters -> p.faceSlimming }, { p: BeautyParameters, v: Float -> p.copy(faceSlimming = v) })
    ),
    BeautyFeature.EYES to listOf(
        Triple(R.string.slider_brightening, { p: BeautyParameters -> p.eyeBrightening }, { p: BeautyParameters, v: Float -> p.copy(eyeBrightening = v) })
    ),
    BeautyFeature.EYE_SIZE to listOf(
        Triple(R.string.slider_both_eyes, { p: BeautyParameters -> p.bothEyes }, { p: BeautyParameters, v: Float -> p.copy(bothEyes = v) }),
        Triple(R.string.slider_left_eye, { p: BeautyParameters -> p.leftEye }, { p: BeautyParameters, v: Float -> p.copy(leftEye = v) }),
        Triple(R.string.slider_right_eye, { p: BeautyParameters -> p.rightEye }, { p: BeautyParameters, v: Float -> p.copy(rightEye = v) })
    ),
    BeautyFeature.BROWS to listOf(
        Triple(R.string.slider_density, { p: BeautyParameters -> p.browDensity }, { p: BeautyParameters, v: Float -> p.copy(browDensity = v) })
    ),
    BeautyFeature.LIPS to listOf(
        Triple(R.string.slider_saturation, { p: BeautyParameters -> p.lipSaturation }, { p: BeautyParameters, v: Float -> p.copy(lipSaturation = v) })
    )
)

/** Face retouch: sliders by feature applied on the device, or the online Magic retouch. */
@Composable
fun BeautyScreen(
    onBack: () -> Unit,
    pendingImageUri: Uri?,
    onNavigateToSubscription: () -> Unit = {},
    viewModel: BeautyViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = viewModel.state.collectAsState()
    val parameters = viewModel.parameters.collectAsState()
    val preview = viewModel.previewImage.collectAsState()
    val compareOriginal by viewModel.compareOriginalImage.collectAsState()
    val showCompare by viewModel.showCompare.collectAsState()
    val modelType by viewModel.modelType.collectAsState()
    val showNoCredits by viewModel.showNoCreditsDialog.collectAsState()
    // This is true only while the online model is chosen and a Processing state is current; it
    // picks the exit dialog text and disables the sliders and the Magic button.
    val isOnlineProcessing = modelType == ModelType.ONLINE && state.value is BeautyState.Processing
    var feature by remember { mutableStateOf(BeautyFeature.FACE) }
    val showResetAlert = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    // isSaving is shared with the top bar and the purchase action; while it is true, the purchase
    // action will not navigate away.
    val isSaving = remember { mutableStateOf(false) }
    val saveToastMessage = remember { mutableStateOf("") }
    val showSaveToast = remember { mutableStateOf(false) }
    // A non-null cropUri shows CropScreen on top of this screen.
    var cropUri by remember { mutableStateOf<Uri?>(null) }

    // The URI is handed over as it is, null included, each time a new pendingImageUri arrives.
    LaunchedEffect(pendingImageUri) { viewModel.loadImage(pendingImageUri) }
    LaunchedEffect(showSaveToast.value) {
        if (showSaveToast.value) {
            Toast.makeText(context, saveToastMessage.value, Toast.LENGTH_SHORT).show()
            // Resetting the flag lets the next save message restart this effect.
            showSaveToast.value = false
        }
    }
    // Leaving is guarded: during online processing, or with any slider moved, the exit dialog
    // opens; otherwise onBack runs at once.
    val handleBackPressed: () -> Unit = {
        if (isOnlineProcessing || parameters.value.hasAnyAdjustment()) showExitDialog.value = true else onBack()
    }
    // The system back gesture uses the same check as the top bar's back button.
    BackHandler(onBack = handleBackPressed)

    // BeautyTopAppBarContent returns a composable that is invoked at once; its crop lambda does
    // nothing while originalImage is null.
    Scaffold(
        topBar = {
            BeautyTopAppBarContent(
                handleBackPressed, isOnlineProcessing,
                {
                    // The crop starts from the unedited image; the retouch is applied to the result again.
                    viewModel.originalImage.value?.let { cropUri = cacheImage(context, it, "beauty_crop") }
                },
                parameters, showResetAlert, preview, state, isSaving, viewModel, saveToastMessage, showSaveToast
            )()
        },
        containerColor = Color(0xFF121212)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Gesture detection is keyed on the view model, so it restarts only if a different
            // view model is supplied.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().pointerInput(viewModel) { detectCompareGestures(viewModel) },
                contentAlignment = Alignment.Center
            ) {
                // While compare is held the original is shown, falling back to the preview when no
                // original is available.
                val shown = if (showCompare) compareOriginal ?: preview.value else preview.value
                shown?.let {
                    Image(it.asImageBitmap(), stringResource(R.string.cd_preview), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            // A progress bar or an error message appears under the image only in these two states;
            // other states add nothing.
            when (val s = state.value) {
                is BeautyState.Processing -> LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth().padding(16.dp))
                is BeautyState.Error -> Text(s.message, color = Color(0xFFFF453A), modifier = Modifier.padding(16.dp))
                else -> Unit
            }
            if (feature == BeautyFeature.MAGIC) {
                Text(stringResource(R.string.beauty_magic_desc), color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(horizontal = 16.dp))
                // The button is enabled only with a preview present and no online run; the credit
                // check happens after the tap, inside applyOnlineBeautyIfAllowed.
                Button(
                    onClick = { scope.launch { applyOnlineBeautyIfAllowed(viewModel) } },
                    enabled = !isOnlineProcessing && preview.value != null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                ) { Text(stringResource(R.string.btn_upload_and_process)) }
            } else {
                // Each row destructures its Triple; a slider move passes updateParameter a
                // function that copies the current parameters with the new value, so the other
                // fields stay unchanged.
                beautySliders.getValue(feature).forEach { (label, read, write) ->
                    Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(label), color = Color.White, modifier = Modifier.weight(0.35f))
                        // With no valueRange given, the material3 Slider works from 0f to 1f, so
                        // each parameter is set within that range here.
                        Slider(
                            value = read(parameters.value),
                            onValueChange = { v -> viewModel.updateParameter { write(it, v) } },
                            enabled = !isOnlineProcessing,
                            modifier = Modifier.weight(0.65f)
                        )
                    }
                }
            }
            LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Tapping a label switches the tab; the chosen one is drawn in PrimaryBlue.
                items(BeautyFeature.entries) { f ->
                    Text(
                        stringResource(f.labelRes),
                        color = if (f == feature) PrimaryBlue else Color.White,
                        modifier = Modifier.clickable { feature = f }.padding(6.dp)
                    )
                }
            }
        }
    }

    // Confirming resets all parameters through the view model and closes the dialog.
    if (showResetAlert.value) {
        AlertDialog(
            onDismissRequest = { showResetAlert.value = false },
            title = { Text(stringResource(R.string.dialog_title_reset_all_changes)) },
            text = { Text(stringResource(R.string.dialog_msg_reset_all_beauty)) },
            confirmButton = { TextButton(onClick = { viewModel.resetParameters(); showResetAlert.value = false }) { Text(stringResource(R.string.btn_reset)) } },
            dismissButton = { TextButton(onClick = { showResetAlert.value = false }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    // During online processing, Discard first calls leaveOnlineProcessing and then onBack;
    // otherwise it just leaves, dropping the slider changes.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            title = { Text(stringResource(R.string.dialog_title_leave_page)) },
            text = { Text(stringResource(if (isOnlineProcessing) R.string.dialog_msg_leave_online else R.string.dialog_msg_discard_changes)) },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog.value = false
                    if (isOnlineProcessing) viewModel.leaveOnlineProcessing()
                    onBack()
                }) { Text(stringResource(R.string.btn_discard)) }
            },
            dismissButton = { TextButton(onClick = { showExitDialog.value = false }) { Text(stringResource(R.string.btn_stay_here)) } }
        )
    }
    // The callbacks after the flag are, in order, close, rewarded ad and purchase; each one closes
    // the dialog first, and the ad runs only when the context is an Activity.
    NoCreditsAlertDialog(
        showNoCredits,
        { viewModel.setShowNoCreditsDialog(false) },
        { viewModel.setShowNoCreditsDialog(false); (context as? Activity)?.let(viewModel::showRewardedAd) },
        {
            viewModel.setShowNoCreditsDialog(false)
            scope.launch {
                // canProcess supplies hasCredits and isSubscribed is always false here, so only
                // credits and a running save decide whether the purchase screen opens.
                BeautyNoCreditsPurchaseAction(viewModel.canProcess(), false, onNavigateToSubscription, showExitDialog, isSaving)()
            }
        }
    )
    // Cancelling closes the crop; a cropped Uri is loaded into the view model before the crop is
    // closed.
    cropUri?.let { uri ->
        CropScreen(uri, { cropUri = null }, { cropped -> viewModel.loadImage(cropped); cropUri = null })
    }
}
