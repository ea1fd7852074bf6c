/*
 * Builds the dark top app bar for the beauty editing screen, with a back button, a title and three
 * actions: reset, crop and save. The class takes its callbacks and Compose state holders when it
 * is constructed and is then called like a composable through invoke, so each recomposition reads
 * the current state values. Reset only raises the alert flag, and crop hands off to its callback.
 * Save sets isSaving, then starts saveBeautyImage in the view model's scope and passes it the same
 * isSaving, toast message and toast visibility holders.
 */
package com.app.aiimglarger.presentation.beauty

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import kotlinx.coroutines.launch

/**
 * isOnlineProcessing is a plain Boolean, not a State, so the bar sees a change only when a new
 * instance is built with the new value.
 */
internal class BeautyTopAppBarContent(
    private val handleBackPressed: () -> Unit,
    private val isOnlineProcessing: Boolean,
    private val onCropClick: () -> Unit,
    private val parameters: State<BeautyParameters>,
    private val showResetAlert: MutableState<Boolean>,
    private val previewImage: State<Bitmap?>,
    private val beautyState: State<BeautyState>,
    private val isSaving: MutableState<Boolean>,
    private val viewModel: BeautyViewModel,
    private val saveToastMessage: MutableState<String>,
    private val showSaveToast: MutableState<Boolean>,
) {

    /**
     * Must be called from a composable context; TopAppBar needs the ExperimentalMaterial3Api
     * opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = BeautyScreenComposables.titleContent,
            navigationIcon = { BeautyScreenBackButton(handleBackPressed)() },
            actions = { actionsComposable() },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF121212),
                titleContentColor = Color.White
            )
        )
    }

    /**
     * Because this lambda reads parameters, previewImage, beautyState and isSaving through .value,
     * those state changes recompose the actions. Reset is enabled only when some adjustment exists
     * and no online processing is running. For example, adjustments made while online processing
     * is on still leave reset disabled, with its icon dimmed to 30% alpha.
     */
    private val actionsComposable: @Composable (() -> Unit) = {
        val resetEnabled = parameters.value.hasAnyAdjustment() && !isOnlineProcessing
        val resetTint = if (resetEnabled) Color.White else Color.White.copy(alpha = 0.3f)

        Row(
            modifier = Modifier.padding(end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reset
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(enabled = resetEnabled) { showResetAlert.value = true },
                contentAlignment = Alignment.Center
            ) {
                // The tint only shows resetEnabled. Taps are blocked by the enabled flag on
                // clickable, since the icon has no click handling of its own.
                Icon(
                    imageVector = Icons.Default.RestartAlt,
                    contentDescription = stringResource(R.string.btn_reset),
                    modifier = Modifier.size(20.dp),
                    tint = resetTint
                )
            }

            // Crop
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !isOnlineProcessing, onClick = onCropClick),
                contentAlignment = Alignment.Center
            ) {
                // Crop is dimmed and disabled only by isOnlineProcessing. Adjustments, the save
                // state and the preview do not affect it.
                Icon(
                    imageVector = Icons.Default.Crop,
                    contentDescription = stringResource(R.string.cd_crop),
                    modifier = Modifier.size(20.dp),
                    tint = if (isOnlineProcessing) Color.White.copy(alpha = 0.3f) else Color.White
                )
            }

            // Save
            val saveEnabled = previewImage.value != null &&
                    beautyState.value !is BeautyState.Processing && !isSaving.value
            // Save needs a preview bitmap, a state other than Processing, and no save already
            // running. isSaving is set before the coroutine starts, so the button disables on the
            // next recomposition.
            Button(
                onClick = {
                    isSaving.value = true
                    viewModel.viewModelScope.launch {
                        // The coroutine runs in viewModelScope, so it is tied to the view model's
                        // lifetime rather than to this composable. It gets the holders so the save
                        // routine can update saving and toast state.
                        saveBeautyImage(viewModel, isSaving, saveToastMessage, showSaveToast)
                    }
                },
                enabled = saveEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0059FF),
                    disabledContainerColor = Color(0xFF0059FF).copy(alpha = 0.3f)
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                content = BeautyScreenComposables.saveButtonContent
            )
        }
    }
}
