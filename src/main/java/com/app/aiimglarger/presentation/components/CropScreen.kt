package com.app.aiimglarger.presentation.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.app.aiimglarger.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crops and rotates the image at uri: a ratio (free keeps the whole frame, square a centred
 * square), quarter turns and flips. OK writes the result to the cache and hands its Uri to
 * onCropped; leaving with changes asks first.
 */
@Composable
fun CropScreen(uri: Uri, onCancel: () -> Unit, onCropped: (Uri) -> Unit) {
    val context = LocalContext.current
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    var square by remember { mutableStateOf(false) }
    var matrix by remember { mutableStateOf(Matrix()) }
    var showDiscard by remember { mutableStateOf(false) }

    LaunchedEffect(uri) {
        source = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }
    val edited = remember(source, square, matrix) {
        source?.let { src ->
            val turned = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            if (!square) turned else {
                val side = minOf(turned.width, turned.height)
                Bitmap.createBitmap(turned, (turned.width - side) / 2, (turned.height - side) / 2, side, side)
            }
        }
    }
    val changed = square || !matrix.isIdentity
    fun transform(change: Matrix.() -> Unit) {
        matrix = Matrix(matrix).apply(change)
    }

    Dialog(onDismissRequest = { if (changed) showDiscard = true else onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = { if (changed) showDiscard = true else onCancel() }) { Text(stringResource(R.string.btn_cancel)) }
                TextButton(onClick = {
                    edited?.let { bitmap ->
                        val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                        onCropped(Uri.fromFile(file))
                    }
                }) { Text(stringResource(R.string.btn_ok)) }
            }
            edited?.let {
                Image(it.asImageBitmap(), stringResource(R.string.cd_preview),
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentScale = ContentScale.Fit)
            }
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.crop_tab_crop)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.crop_tab_rotate)) })
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (tab == 0) {
                    TextButton(onClick = { square = false }) { Text(stringResource(R.string.crop_ratio_free)) }
                    TextButton(onClick = { square = false; matrix = Matrix() }) { Text(stringResource(R.string.crop_ratio_original)) }
                    TextButton(onClick = { square = true }) { Text(stringResource(R.string.crop_ratio_square)) }
                } else {
                    TextButton(onClick = { transform { postRotate(-90f) } }) { Text(stringResource(R.string.crop_rotate_left)) }
                    TextButton(onClick = { transform { postRotate(90f) } }) { Text(stringResource(R.string.crop_rotate_right)) }
                    TextButton(onClick = { transform { postScale(-1f, 1f) } }) { Text(stringResource(R.string.crop_rotate_horizontal)) }
                    TextButton(onClick = { transform { postScale(1f, -1f) } }) { Text(stringResource(R.string.crop_rotate_vertical)) }
                }
            }
        }
    }

    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            title = { Text(stringResource(R.string.crop_discard_title)) },
            text = { Text(stringResource(R.string.crop_discard_message)) },
            confirmButton = { TextButton(onClick = { showDiscard = false; onCancel() }) { Text(stringResource(R.string.btn_discard)) } },
            dismissButton = { TextButton(onClick = { showDiscard = false }) { Text(stringResource(R.string.btn_keep_editing)) } }
        )
    }
}
