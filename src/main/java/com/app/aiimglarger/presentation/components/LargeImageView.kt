package com.app.aiimglarger.presentation.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** An image from a file or content Uri, scaled down by Coil to the space it is shown in. */
@Composable
fun LargeImageView(uri: Uri, modifier: Modifier = Modifier) {
    AsyncImage(model = uri, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit)
}
