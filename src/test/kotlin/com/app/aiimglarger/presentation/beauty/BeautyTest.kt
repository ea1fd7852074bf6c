/*
 * Tests the Face Retouch screen with synthetic images: a skin-coloured oval on a blue background
 * stands for a face, and plain blue for no face. Through ToolScreens each test opens the card with
 * such an image. It then reads the preview colour, moves the brightening slider, saves, runs the
 * online retouch against the rule's stub server, or waits for the no-face error text. The online
 * test also closes the server, to check that a failed later run leaves the earlier success record
 * in the history.
 */
package com.app.aiimglarger.presentation.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.ToolScreens
import com.app.aiimglarger.data.model.PhotoAIType
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeautyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tool = ToolScreens(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The exact text the screen must show when no face is found; it is matched literally.
     */
    private val noFaceError = "未检测到人脸，美颜功能需要人脸数据"

    /** A skin-coloured oval on a blue background; without the oval, only the background. */
    private fun image(withFace: Boolean) = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(30, 60, 200))
        // The oval covers the middle of the 120×120 image, from x 30 to 90 and from y 20 to 100.
        if (withFace) Canvas(this).drawOval(30f, 20f, 90f, 100f, Paint().apply { color = Color.rgb(200, 150, 120) })
    }

    private fun openBeauty(withFace: Boolean) {
        tool.open("Face Retouch", image(withFace))
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Preview").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFaceIsFoundASliderChangesThePreviewAndResetRestoresIt() {
        openBeauty(withFace = true)
        // Waits for the first rendered colour, since 0 means nothing has been drawn yet.
        val original = tool.waitForColor { it != 0 }
        assertTrue(compose.onAllNodes(hasText(noFaceError)).fetchSemanticsNodes().isEmpty())

        // Index 1 among the SetProgress nodes is the brightening slider. Setting it to 1 must
        // raise the blue channel by more than 10.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1] // brightening
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        tool.waitForColor { (it and 0xff) > (original and 0xff) + 10 }

        compose.onNodeWithContentDescription("Reset").performClick()
        compose.onNodeWithText("Reset").performClick()
        // Reset must restore the exact original colour, not one that is merely close.
        tool.waitForColor { it == original }
    }

    @Test
    fun saveReachesTheGallery() {
        openBeauty(withFace = true)
        tool.waitForColor { it != 0 }
        compose.onNodeWithText("Save").performClick()
        // The toast confirms that saving finished, and the insert check shows the file reached the
        // gallery.
        tool.waitFor(5000) { ShadowToast.getTextOfLatestToast() == "Image saved to Photos" }
        assertTrue(shadowOf(context.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
    }

    @Test
    fun onlineRetouchAppliesTheSlidersOnceAndKeepsItsHistoryRecord() {
        openBeauty(withFace = true)
        val original = tool.waitForColor { it != 0 }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1] // brightening
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        val bright = tool.waitForColor { (it and 0xff) > (original and 0xff) + 10 }
        // The Magic run starts after brightening. Once the RETOUCH record has succeeded, the shown
        // result must still carry that brightening, with blue within 4 of the brightened value.
        compose.onNodeWithText("Magic").performClick()
        compose.onNodeWithText("Upload and process").performClick()
        tool.waitFor(15000) { tool.historyHasSucceeded(PhotoAIType.RETOUCH) }
        tool.waitForColor { abs((it and 0xff) - (bright and 0xff)) <= 4 }

        // A later run that fails on upload leaves the earlier record as it was.
        tool.server.close()
        // With the server closed the upload cannot connect. The wait matches any text that
        // contains "connect" in any letter case.
        compose.onNodeWithText("Upload and process").performClick()
        tool.waitFor { compose.onAllNodes(hasText("connect", substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }
        // The earlier record must still read as succeeded after the failed run.
        assertTrue(tool.historyHasSucceeded(PhotoAIType.RETOUCH))
    }

    @Test
    fun anImageWithoutAFaceShowsTheError() {
        openBeauty(withFace = false)
        // Without the oval no face is found, and the error must appear within 5 seconds.
        tool.waitFor(5000) { compose.onAllNodes(hasText(noFaceError)).fetchSemanticsNodes().isNotEmpty() }
    }
}
