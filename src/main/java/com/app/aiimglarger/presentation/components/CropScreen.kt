/*
 * Crop-and-rotate editor and its geometry helpers. The picked image is decoded once off the main
 * thread into source, and the Matrix of quarter turns and flips produces turned. The crop frame is
 * kept in turned's pixel coordinates, and scale() and origin() map between those pixels and the
 * on-screen box for both touches and drawing. A drag either moves the frame or hands the grabbed
 * corner, its opposite anchor and the finger point to spanFrame, while largestFrame sets the
 * starting frame whenever the image or ratio mode changes.
 */
package com.app.aiimglarger.presentation.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.app.aiimglarger.R
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crops and rotates the image at uri: a crop frame over the image (dragging inside moves it,
 * dragging a corner sizes it; Free keeps any ratio, Original the image's, Square 1:1), quarter
 * turns and flips. OK writes the frame's region at full resolution to the cache and hands its Uri
 * to onCropped; leaving with changes asks first.
 */
@Composable
fun CropScreen(uri: Uri, onCancel: () -> Unit, onCropped: (Uri) -> Unit) {
    val context = LocalContext.current
    // This stays null until decoding finishes, or for good if the stream cannot be opened or
    // decoded; only the buttons and tabs are shown then.
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var tab by remember { mutableIntStateOf(0) }
    var ratioMode by remember { mutableIntStateOf(RATIO_FREE) }
    // The matrix is replaced with a new Matrix on every change, never mutated in place, so both
    // this state and the remember keyed on it notice the change.
    var matrix by remember { mutableStateOf(Matrix()) }
    var showDiscard by remember { mutableStateOf(false) }
    // This is the inner box size after padding, reported by onSizeChanged; it is zero before the
    // first layout.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    LaunchedEffect(uri) {
        // Decoding runs on Dispatchers.IO; a null stream or undecodable data leaves source null.
        source = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }
    // This is rebuilt only when source or matrix changes; a quarter turn swaps width and height,
    // so 4000x3000 becomes 3000x4000.
    val turned = remember(source, matrix) {
        source?.let { src -> Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true) }
    }
    // Original uses the turned image's ratio, for example 4000/3000 ≈ 1.33; Free gives null,
    // meaning any ratio.
    val ratio = turned?.let { image ->
        when (ratioMode) {
            RATIO_ORIGINAL -> image.width.toFloat() / image.height
            RATIO_SQUARE -> 1f
            else -> null
        }
    }
    // The frame is in the turned image's pixels and starts as the largest frame of the ratio.
    var frame by remember(turned, ratioMode) {
        // Every turn, flip or ratio switch resets the frame to the largest one of the ratio.
        mutableStateOf(turned?.let { largestFrame(it.width, it.height, ratio) } ?: Rect.Zero)
    }
    // Changed means any transform, or a frame other than the whole image; Square on a 4000x3000
    // image already gives a 3000x3000 frame, so it counts as a change before any drag.
    val changed = !matrix.isIdentity || turned?.let { frame != largestFrame(it.width, it.height, null) } == true
    // The current matrix is copied before the change is applied, so the new value is a different
    // object.
    fun transform(change: Matrix.() -> Unit) {
        matrix = Matrix(matrix).apply(change)
    }

    // Dismissing the dialog, as with back, follows the same rule as Cancel.
    Dialog(onDismissRequest = { if (changed) showDiscard = true else onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = { if (changed) showDiscard = true else onCancel() }) { Text(stringResource(R.string.btn_cancel)) }
                TextButton(onClick = {
                    turned?.let { image ->
                        val left = frame.left.roundToInt().coerceIn(0, image.width - 1)
                        val top = frame.top.roundToInt().coerceIn(0, image.height - 1)
                        val cropped = Bitmap.createBitmap(image, left, top,
                            frame.width.roundToInt().coerceIn(1, image.width - left),
                            frame.height.roundToInt().coerceIn(1, image.height - top))
                        // CropScreen itself stays composed after OK until its caller removes it.
                        onCropped(cacheImage(context, cropped, "cropped"))
                    }
                }) { Text(stringResource(R.string.btn_ok)) }
            }
            turned?.let { image ->
                // Where the fitted image lies in the box, as a scale and the image's top-left.
                fun scale() = minOf(boxSize.width.toFloat() / image.width, boxSize.height.toFloat() / image.height)
                fun origin() = Offset((boxSize.width - image.width * scale()) / 2, (boxSize.height - image.height * scale()) / 2)
                Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp)
                    .onSizeChanged { boxSize = it }
                    .pointerInput(image, ratioMode) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            val at = (down.position - origin()) / scale()
                            val corners = listOf(frame.topLeft, frame.topRight, frame.bottomLeft, frame.bottomRight)
                            // The 24 dp touch reach is converted to image pixels, so the grab area
                            // is the same size on screen at any scale.
                            val reach = 24.dp.toPx() / scale()
                            // When several corners lie within reach, the first in list order wins.
                            val corner = corners.indexOfFirst { (it - at).getDistance() <= reach }
                            // A touch away from every corner and outside the frame starts no drag.
                            if (corner < 0 && !frame.contains(at)) return@awaitEachGesture
                            // The opposite corner stays put while a corner is dragged.
                            val anchor = if (corner < 0) Offset.Zero else corners[3 - corner]
                            // The offset from the finger to the grabbed point keeps the frame from
                            // jumping under the finger at the start of a drag.
                            val grab = (if (corner < 0) frame.topLeft else corners[corner]) - at
                            drag(down.id) { change ->
                                change.consume()
                                val point = (change.position - origin()) / scale() + grab
                                frame = if (corner < 0) {
                                    // A move clamps the top-left so the whole frame stays inside
                                    // the image and keeps its size.
                                    Rect(Offset(point.x.coerceAtMost(image.width - frame.width).coerceAtLeast(0f),
                                        point.y.coerceAtMost(image.height - frame.height).coerceAtLeast(0f)), frame.size)
                                } else {
                                    spanFrame(anchor, corners[corner], point, ratio, image.width, image.height)
                                }
                            }
                        }
                    }) {
                    Image(image.asImageBitmap(), stringResource(R.string.cd_preview),
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The frame is mapped back from image pixels to box coordinates with the
                        // same scale and origin used for touches.
                        val shown = Rect(origin() + frame.topLeft * scale(), origin() + frame.bottomRight * scale())
                        drawRect(Color.White, shown.topLeft, shown.size, style = Stroke(2.dp.toPx()))
                        val handle = Size(12.dp.toPx(), 12.dp.toPx())
                        listOf(shown.topLeft, shown.topRight, shown.bottomLeft, shown.bottomRight).forEach {
                            drawRect(Color.White, it - handle.center, handle)
                        }
                    }
                }
            }
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.crop_tab_crop)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.crop_tab_rotate)) })
            }
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (tab == 0) {
                    TextButton(onClick = { ratioMode = RATIO_FREE }) { Text(stringResource(R.string.crop_ratio_free)) }
                    TextButton(onClick = { ratioMode = RATIO_ORIGINAL }) { Text(stringResource(R.string.crop_ratio_original)) }
                    TextButton(onClick = { ratioMode = RATIO_SQUARE }) { Text(stringResource(R.string.crop_ratio_square)) }
                } else {
                    // Turns and flips are appended with post calls, so each applies after those
                    // already in the matrix; createBitmap sizes the result to the transformed
                    // bounds.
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

/** Writes the bitmap as a JPEG into the cache, named by the prefix, and returns its file Uri. */
internal fun cacheImage(context: Context, bitmap: Bitmap, prefix: String): Uri {
    // Files go in the app's cache directory, named from the prefix and the current time in
    // milliseconds.
    val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return Uri.fromFile(file)
}

/**
 * Ratio modes are kept as Ints in ratioMode; any value other than the two named ones acts as Free.
 */
private const val RATIO_FREE = 0
private const val RATIO_ORIGINAL = 1
private const val RATIO_SQUARE = 2

/** The largest centred frame of the ratio (width / height; null for the whole image). */
private fun largestFrame(width: Int, height: Int, ratio: Float?): Rect {
    // With a ratio, the width is the smaller of the image width and what the height allows:
    // 4000x3000 at ratio 1 gives w = 3000, h = 3000 and a left of 500.
    val w = if (ratio == null) width.toFloat() else minOf(width.toFloat(), height * ratio)
    val h = if (ratio == null) height.toFloat() else w / ratio
    return Rect(Offset((width - w) / 2, (height - h) / 2), Size(w, h))
}

/**
 * The frame from the fixed anchor towards the dragged corner's side, reaching the point as far as
 * the image allows, at least a pixel wide and high, and at the ratio when one is held.
 */
private fun spanFrame(anchor: Offset, corner: Offset, point: Offset, ratio: Float?, width: Int, height: Int): Rect {
    // Each sign says which side of the anchor the dragged corner was on, so the frame keeps
    // growing that way and never flips past the anchor.
    val dirX = if (corner.x >= anchor.x) 1f else -1f
    val dirY = if (corner.y >= anchor.y) 1f else -1f
    // Room is the distance from the anchor to the image edge in that direction.
    val roomX = if (dirX > 0) width - anchor.x else anchor.x
    val roomY = if (dirY > 0) height - anchor.y else anchor.y
    // The drag is measured along that direction and held between 1 pixel and the room.
    var w = ((point.x - anchor.x) * dirX).coerceAtLeast(1f).coerceAtMost(roomX)
    var h = ((point.y - anchor.y) * dirY).coerceAtLeast(1f).coerceAtMost(roomY)
    if (ratio != null) {
        // The larger of the two spans wins so the frame reaches the finger, and it is then capped
        // to fit both ways. For example, ratio 1, anchor (1000, 1000) and point (2500, 1800) in a
        // 4000x3000 image give max(1500, 800) = 1500, which is under min(3000, 2000), so the frame
        // is 1500x1500.
        w = maxOf(w, h * ratio).coerceAtMost(minOf(roomX, roomY * ratio))
        h = w / ratio
    }
    val end = anchor + Offset(w * dirX, h * dirY)
    // Ordering the corners yields a normal Rect whatever the drag direction.
    return Rect(minOf(anchor.x, end.x), minOf(anchor.y, end.y), maxOf(anchor.x, end.x), maxOf(anchor.y, end.y))
}
