/*
 * Tests the batch upscaling screen. Each test launches MainActivity, opens Upscale in Batch and
 * answers the multi-image picker with PNGs it has written to the cache. Picking, processing and
 * saving are checked only through UI text, toasts, files in the batch_results directory and the
 * content resolver's recorded inserts. The tests cover the Pro gate for unpaid users, a paid run
 * with a different scale for each image, the 10-image limit, and deleting rows.
 */
package com.app.aiimglarger.presentation.batch

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeActivity() = scenario.close()

    /**
     * Writes count 40×30 PNGs named by index starting at from, each with a red level of 20*i, and
     * returns their file URIs. The from parameter lets a later pick use new files; for example,
     * from = 10 writes batch_in_10.png.
     */
    private fun images(count: Int, from: Int = 0) = (from until from + count).map { i ->
        val file = File(context.cacheDir, "batch_in_$i.png")
        file.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20 * i, 90, 200)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        Uri.fromFile(file)
    }

    /** Answers the multi-image picker the app opened last. */
    private fun pick(uris: List<Uri>) {
        // Idling first makes sure the picker's launch has been recorded before it is answered.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // ClipData needs one item when it is created, so the first URI seeds it and the rest
            // are added; a multi-select reply carries its URIs this way.
            val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        compose.waitForIdle()
    }

    private fun openBatch(count: Int) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Upscale in Batch").performClick()
        pick(images(count))
        // The first row's label appears once the picked images are loaded.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Image 1")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Each row has one Delete button, so counting those buttons counts the rows.
     */
    private fun rows() = compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size

    @Test
    fun unpaidStartShowsTheProRequiredDialog() {
        openBatch(2)
        compose.onNodeWithText("Start processing").performClick()
        compose.onNodeWithText("Pro Required").assertExists()
    }

    @Test
    fun paidEveryImageEndsCompletedAtItsScaleAndSaveAllReachesTheGallery() {
        // Paid is set here, in test code only.
        context.getSharedPreferences("purchase", Context.MODE_PRIVATE).edit()
            .putString("purchase_type", BillingManager.LIFETIME_PURCHASE).commit()
        openBatch(2)
        // The results must be one image at 80×60 and one at 160×120, so clicking the first 2x
        // option gives the two images different scales.
        compose.onAllNodesWithText("2x")[0].performClick()
        compose.onNodeWithText("Start processing").performClick()
        // Each finished row shows a Save button, so two buttons mean both images are done.
        compose.waitUntil(15000) { compose.onAllNodes(hasText("Save")).fetchSemanticsNodes().size == 2 }

        // listFiles returns null if the directory is missing. A set compares the sizes without
        // depending on file order.
        val sizes = File(context.cacheDir, "batch_results").listFiles()!!
            .map { BitmapFactory.decodeFile(it.path).let { b -> b.width to b.height } }.toSet()
        assertEquals(setOf(80 to 60, 160 to 120), sizes)

        compose.onNodeWithText("Save to photos").performClick()
        // saving waits 50 ms between images on the main thread's clock
        compose.waitUntil(5000) {
            // Each poll moves the clock forward 100 ms, so the pending delays run out between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowToast.getTextOfLatestToast() == "All images saved"
        }
        // Exactly two gallery inserts, one for each image.
        assertEquals(2, shadowOf(context.contentResolver).insertStatements.count { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
    }

    @Test
    fun anEleventhImageIsRefusedWithItsToast() {
        openBatch(10)
        compose.onNodeWithText("Add images").performClick()
        // The eleventh image uses a new file index, 10.
        pick(images(1, from = 10))
        assertEquals("You can add up to 10 images.", ShadowToast.getTextOfLatestToast())
        // Rows outside the viewport are not composed, so the list is scrolled before the tenth
        // label is found and the eleventh is checked as absent.
        compose.onNode(hasScrollAction()).performScrollToIndex(10)
        compose.onNodeWithText("Image 10").assertExists()
        compose.onNodeWithText("Image 11").assertDoesNotExist()
    }

    @Test
    fun deletingOneAndClearingAll() {
        openBatch(3)
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        // Removal is awaited because the list only updates after the state changes.
        compose.waitUntil(5000) { rows() == 2 }
        compose.onNodeWithText("Clear").performClick()
        compose.waitUntil(5000) { rows() == 0 }
    }
}
