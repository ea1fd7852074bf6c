/*
 * Tests the Enlarge & Upscale screen: opening it with a 40×30 image, upscaling offline and online
 * at 2x, the no-credits path, cropping with a free frame and with a square, and opening Compare.
 * The ToolScreens rule opens the card with the bitmap. Results are checked through the size label
 * in "width × height" form, files in the cache, and content resolver inserts; the online result is
 * also checked through the History tab.
 */
package com.app.aiimglarger.presentation.enlarge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.ToolScreens
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnlargeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tool = ToolScreens(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Starts the app, taps the Enlarge card and answers the picker with a 40×30 image. */
    private fun openEnlarge(): ActivityScenario<MainActivity> {
        tool.open("Enlarge & Upscale", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 160, 90)) })
        // The size label appears once the image has been read.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("40 × 30")).fetchSemanticsNodes().isNotEmpty() }
        return tool.scenario
    }

    /**
     * The default of 15 seconds leaves room for a processing run; shorter waits pass their own
     * timeout.
     */
    private fun waitForText(text: String, timeout: Long = 15000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun offline2xShowsADoubleSizeResultThatSavesToTheGallery() {
        openEnlarge()
        compose.onNodeWithText("Offline Upscaling").performClick()
        waitForText("Save to Photos")
        compose.onNodeWithText("80 × 60").assertExists()
        // Offline upscaling must leave exactly one ncnn_output_ file in the cache, and single
        // fails if there are none or several. Its decoded size must match the 80×60 label.
        val output = context.cacheDir.listFiles { f -> f.name.startsWith("ncnn_output_") }!!.single()
        val decoded = BitmapFactory.decodeFile(output.path)
        assertEquals(80 to 60, decoded.width to decoded.height)

        compose.onNodeWithText("Save to Photos").performClick()
        compose.waitUntil(5000) {
            shadowOf(context.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        }
    }

    @Test
    fun online2xShowsTheServerResultAndAddsAHistoryRecord() {
        val scenario = openEnlarge()
        // Cloud has to be chosen before the online button is used.
        compose.onNodeWithText("Cloud (Best Quality)").performClick()
        compose.onNodeWithText("Online Upscaling").performClick()
        waitForText("Save to Photos")
        compose.onNodeWithText("80 × 60").assertExists()

        // Back returns to Home. On the History tab, one Delete button means one record.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("History").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun withoutCreditsOnlineShowsTheNoCreditsDialog() {
        // Zero credits are stored before the app opens the screen, so the online attempt starts
        // with none.
        context.getSharedPreferences("credits", Context.MODE_PRIVATE).edit().putInt("credits", 0).commit()
        openEnlarge()
        compose.onNodeWithText("Cloud (Best Quality)").performClick()
        compose.onNodeWithText("Online Upscaling").performClick()
        waitForText("No credits", 5000)
        // With no credits, no result is produced.
        assertTrue(compose.onAllNodes(hasText("Save to Photos")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFreeFrameDraggedToTheLeftHalfCropsThatHalf() {
        openEnlarge()
        compose.onNodeWithContentDescription("Crop").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Preview").fetchSemanticsNodes().size == 2 }
        // The crop screen's own preview is the one in the dialog; the 40×30 image is fitted in it.
        compose.onAllNodesWithContentDescription("Preview").onLast().performTouchInput {
            // The scale at which the 40×30 image fits inside the preview node. For example, in a
            // 400×400 node it is min(10, 13.3) = 10.
            val scale = minOf(width / 40f, height / 30f)
            // grabbed just inside the top-right corner, which moves with the finger
            val grip = center + Offset(20 * scale - 2, -15 * scale + 2)
            // Dragging left by half the image width, 20 image pixels, brings the right edge to the
            // middle and leaves a 20×30 frame.
            swipe(grip, grip - Offset(20 * scale, 0f))
        }
        compose.onNodeWithText("OK").performClick()
        waitForText("20 × 30", 5000)
    }

    @Test
    fun cropReplacesTheInputAndCompareOpens() {
        openEnlarge()
        compose.onNodeWithContentDescription("Crop").performClick()
        // the crop screen shows its own preview over the screen's once the image is read
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Preview").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Square").performClick()
        compose.onNodeWithText("OK").performClick()
        // Square on the 40×30 image must give a 30×30 input, which replaces the original.
        waitForText("30 × 30", 5000)

        compose.onNodeWithText("Offline Upscaling").performClick()
        waitForText("Save to Photos")
        // The Compare action opens a view that shows the text Compare.
        compose.onNodeWithContentDescription("Compare").performClick()
        waitForText("Compare", 5000)
    }
}
