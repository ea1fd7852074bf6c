/*
 * Shows a before/after dialog: a spinner while loadCompareImages builds both images on the IO
 * dispatcher, then two equal-width columns, each with a bitmap and a size label. The loaded pair
 * lives in remembered state and is filled in only by the effect, which reloads when either Uri
 * changes.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.app.aiimglarger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The original and the result side by side, each with its real size. Either comes from its Uri or
 * from the bitmap in memory; a given real size replaces the one read from the image.
 */
@Composable
fun ImageCompareDialog(
    originalUri: Uri?,
    processedUri: Uri?,
    cachedOriginal: Bitmap?,
    originalImage: Bitmap?,
    processedImage: Bitmap?,
    originalRealSize: Pair<Int, Int>?,
    processedRealSize: Pair<Int, Int>?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Null means still loading; it stays null until the effect assigns the pair.
    var images by remember { mutableStateOf<Pair<ImageResult, ImageResult>?>(null) }
    // Keyed on the Uris only, so new bitmaps or sizes passed with the same Uris do not reload; a
    // changed Uri cancels the running load and starts again.
    LaunchedEffect(originalUri, processedUri) {
        // Decoding runs off the main thread, and withContext returns the pair to the effect's own
        // context before it is stored.
        images = withContext(Dispatchers.IO) {
            loadCompareImages(originalUri, cachedOriginal, originalImage, processedUri, processedImage, context)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cd_compare)) },
        text = {
            val loaded = images
            if (loaded == null) {
                CircularProgressIndicator()
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pairs each loaded image with its caller-given size, so one Column body
                    // renders the original first and then the processed image.
                    listOf(loaded.first to originalRealSize, loaded.second to processedRealSize).forEach { (image, realSize) ->
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // A null bitmap leaves only the size label in that column.
                            image.bitmap?.let { Image(it.asImageBitmap(), null, modifier = Modifier.height(180.dp)) }
                            // Example: a processedRealSize of 4000 to 3000 shows "4000 × 3000"
                            // even when the decoded bitmap is smaller; with null, the loader's
                            // realW and realH are shown.
                            val (w, h) = realSize ?: (image.realW to image.realH)
                            Text("$w × $h")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_ok)) } }
    )
}
