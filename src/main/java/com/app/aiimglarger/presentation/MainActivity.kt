/*
 * Hosts the Compose UI and turns picker and camera requests from navigation into activity-result
 * launches. AppNavigation receives three lambdas, and each one stores the caller's callback in a
 * field, then launches a launcher registered when the activity is constructed. On API 33 and up it
 * uses the system photo picker, and below that an intent-based picker. When a result arrives, the
 * matching handler forwards the URI or URIs to whichever callback was stored last, so a newer
 * request replaces the callback of an older one that has not returned yet.
 */
package com.app.aiimglarger.presentation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.TryRoom.SavesRestoringPortable
import com.app.aiimglarger.data.billing.AppInitializer
import com.app.aiimglarger.presentation.navigation.AppNavigation
import com.app.aiimglarger.presentation.theme.AiEnlargerTheme
import com.app.aiimglarger.util.ImagePickerHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    
    @Inject
    lateinit var appInitializer: AppInitializer
    
    @Inject
    lateinit var imagePickerHelper: ImagePickerHelper
    
    /**
     * pickImage and takePicture both write this one slot, and all three single-URI handlers read
     * it, so only the most recent single-image request is notified.
     */
    private var onImageSelectedCallback: ((Uri) -> Unit)? = null
    private var onMultipleImagesSelectedCallback: ((List<Uri>) -> Unit)? = null
    private var selectedImageUri: Uri? = null
    
    /**
     * Launchers are created as fields because registerForActivityResult must be called before the
     * activity reaches STARTED; registering later throws an IllegalStateException.
     */
    private val pickImageLauncher: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            onImageSelectedCallback?.invoke(uri)
        }
    }
    
    /**
     * The 10-item cap is set once here, when the launcher is registered, and applies to every
     * launch.
     */
    private val pickMultipleImagesLauncher: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10)
    ) { uris ->
        if (uris.isNotEmpty()) {
            onMultipleImagesSelectedCallback?.invoke(uris)
        }
    }
    
    // Fallback для старых версий Android
    private val legacyPickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                selectedImageUri = uri
                onImageSelectedCallback?.invoke(uri)
            }
        }
    }
    
    private val legacyPickMultipleImagesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uris = mutableListOf<Uri>()
            // The lambda ends with the loop and so returns Unit, which means the elvis branch runs
            // only when clipData is null. That happens when a single selection comes back in data.
            result.data?.clipData?.let { clipData ->
                for (i in 0 until minOf(clipData.itemCount, 10)) {
                    clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            } ?: result.data?.data?.let { uris.add(it) }
            if (uris.isNotEmpty()) {
                onMultipleImagesSelectedCallback?.invoke(uris)
            }
        }
    }
    
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // TakePicture reports only a Boolean, so the URI is read back from the helper, which
            // must still hold the one created in takePicture.
            imagePickerHelper.getLastCameraUri()?.let { uri ->
                selectedImageUri = uri
                onImageSelectedCallback?.invoke(uri)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        SavesRestoringPortable.DoSmth(this)
        // Hilt injects appInitializer and imagePickerHelper inside super.onCreate, so neither may
        // be used before this call.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize app components
        appInitializer.initialize()
        
        setContent {
            AiEnlargerTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppNavigation(
                        imagePickerHelper = imagePickerHelper,
                        onPickImage = { onSelected -> pickImage(onSelected) },
                        onTakePicture = { onSelected -> takePicture(onSelected) },
                        onPickMultipleImages = { onSelected ->
                            pickMultipleImages(onSelected = onSelected)
                        }
                    )
                }
            }
        }
    }
    
    /**
     * Picks a single image
     */
    fun pickImage(onSelected: (Uri) -> Unit) {
        onImageSelectedCallback = onSelected
        
        // Use modern Photo Picker for Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickImageLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            // Fallback for older versions
            val intent =
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits results to URIs that can be
                    // opened as streams. With EXTRA_ALLOW_MULTIPLE set to false, the pick comes
                    // back in data, which is where the legacy single handler reads it.
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            legacyPickImageLauncher.launch(intent)
        }
    }
    
    /**
     * Picks multiple images (at most 10)
     */
    fun pickMultipleImages(maxImages: Int = 10, onSelected: (List<Uri>) -> Unit) {
        onMultipleImagesSelectedCallback = onSelected
        
        // Use modern Photo Picker for Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This uses the same ImageOnly request as the single picker; multi-selection and the
            // 10-item limit come from the launcher's contract.
            pickMultipleImagesLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            // Fallback for older versions
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
                // Providers that honour this return clipData, and others may return one URI in
                // data; the legacy multi handler accepts both.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            legacyPickMultipleImagesLauncher.launch(intent)
        }
    }
    
    /**
     * Takes a picture with the camera
     */
    fun takePicture(onSelected: (Uri) -> Unit) {
        onImageSelectedCallback = onSelected
        // The URI must exist before launch because the camera writes the photo into it, and the
        // result handler later reads it back through getLastCameraUri.
        val photoUri = imagePickerHelper.createTempCameraUri()
        takePictureLauncher.launch(photoUri)
    }
}
