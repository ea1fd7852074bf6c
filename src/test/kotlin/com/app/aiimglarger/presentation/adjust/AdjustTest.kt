/*
 * Drives the Image Enhancement screen end to end through the shared ToolScreens rule, which opens
 * a tool card with a given bitmap and samples the preview's colour. Tests move sliders through
 * their SetProgress semantics action, pick tabs and items by their text, and then wait until the
 * sampled preview colour meets a condition, because rendering finishes asynchronously. They cover
 * exposure surviving a crop, LUT and preset intensities, saving, the online Magic run with its
 * history record, Reset all racing a render, and the Filter card opening on its presets.
 */
package com.app.aiimglarger.presentation.adjust

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.di.DatabaseModule
import com.app.aiimglarger.ToolScreens
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class AdjustTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tool = ToolScreens(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Opens the Enhance card with a flat image, orange unless told. */
    private fun openAdjust(color: Int = android.graphics.Color.rgb(180, 120, 60), width: Int = 40, height: Int = 30) {
        // tool.open taps the card and answers the picker with this bitmap; waiting for the Preview
        // node makes sure there is something to sample before any colour is read.
        tool.open("Image Enhancement", Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Preview").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForColor(condition: (Int) -> Boolean) = tool.waitForColor(condition)

    /**
     * Channel extractors for an ARGB int. For the default rgb(180, 120, 60), red is 180, blue is
     * 60 and spread is 120. A grey pixel has a spread near 0, which is how the Mono LUT is
     * detected.
     */
    private fun red(c: Int) = (c shr 16) and 0xff
    private fun blue(c: Int) = c and 0xff
    private fun spread(c: Int) = red(c) - blue(c)

    /**
     * Picks the index-th node that accepts SetProgress, in semantics order, so index 0 is the
     * first slider of the tab shown now; the lambda calls the node's action with the raw value,
     * such as 0.7f.
     */
    private fun setSlider(index: Int, value: Float) {
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    @Test
    fun exposureSurvivesACropOnceAndResetAllRestoresTheCroppedImage() {
        openAdjust(android.graphics.Color.rgb(100, 100, 100), 80, 40)
        // A colour of 0 means nothing has been drawn yet, so this waits for the first render and
        // keeps it as the baseline.
        val original = waitForColor { it != 0 }
        compose.onNodeWithText("Light").performClick()
        setSlider(0, 0.7f)
        // Exposure at 0.7 must lift the grey's red channel by more than 20 above 100.
        val exposed = waitForColor { red(it) > red(original) + 20 }

        compose.onNodeWithContentDescription("Crop").performClick()
        compose.onNodeWithText("Square").performClick()
        compose.onNodeWithText("OK").performClick()
        // The aspect options disappear when the crop dialog closes, which marks the crop as
        // applied.
        tool.waitFor { compose.onAllNodesWithText("Square").fetchSemanticsNodes().isEmpty() }
        // After the crop, the exposed colour must be kept within 3 rather than dropped or applied
        // again.
        waitForColor { abs(red(it) - red(exposed)) <= 3 }
        // A tiny slider move after the crop must rerender from the cropped image without stacking
        // the exposure a second time.
        setSlider(0, 0.71f)
        waitForColor { abs(red(it) - red(exposed)) <= 3 }

        // The icon opens a confirmation whose button carries the same text. On a flat image the
        // cropped original keeps the original colour, so Reset all must come back within 1 of it.
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.onNodeWithText("Reset").performClick()
        waitForColor { abs(red(it) - red(original)) <= 1 }
    }

    @Test
    fun aLutAndAPresetChangeTheColoursByTheirIntensity() {
        openAdjust()
        val original = waitForColor { it != 0 }
        compose.onNodeWithText("LUT").performClick()
        compose.onNodeWithText("Mono").performClick()
        // Mono at full strength pulls red and blue to within 10 of each other.
        waitForColor { spread(it) < 10 }
        compose.onNodeWithText("Mono").performClick() // the same LUT again shows its intensity
        setSlider(0, 0.3f)
        // At intensity 0.3 the spread must lie between 20 and the original spread minus 10; for
        // the default orange that is about 20 to 110, a partial blend.
        val partial = waitForColor { spread(it) in 20 until spread(original) - 10 }

        compose.onNodeWithText("Preset").performClick()
        compose.onNodeWithText("Vivid").performClick()
        // Vivid applied after the partial LUT must widen the spread by more than 5.
        val vivid = waitForColor { spread(it) > spread(partial) + 5 }
        compose.onNodeWithText("Vivid").performClick() // the same preset again shows its intensity
        // Lowering the preset intensity to 0.1 must narrow the spread again by more than 5.
        setSlider(0, 0.1f)
        waitForColor { spread(it) < spread(vivid) - 5 }
    }

    @Test
    fun saveReachesTheGallery() {
        openAdjust()
        compose.onNodeWithText("Save").performClick()
        // ShadowToast records toasts, so the toast shows that saving has finished. The insert
        // check then proves the image went into MediaStore's external images table.
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Saved to album" }
        assertTrue(shadowOf(context.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
    }

    @Test
    fun magicReturnsTheServerResultAndAddsAHistoryRecordThoughASliderMovesMeanwhile() {
        openAdjust()
        compose.onNodeWithText("Magic").performClick()
        compose.onNodeWithText("Upload magic sharpening").performClick()
        // Switching tabs and moving a slider during the upload must not cancel it; the ENHANCE
        // record still has to reach success within 15 seconds.
        compose.onNodeWithText("Light").performClick()
        setSlider(0, 0.5f)
        tool.waitFor(15000) { tool.historyHasSucceeded(PhotoAIType.ENHANCE) }
    }

    @Test
    fun resetAllDuringARenderIsNotOverwrittenByIt() {
        // A 2000×2000 image makes the render slow enough that Reset lands while it is still
        // running.
        openAdjust(android.graphics.Color.rgb(100, 100, 100), 2000, 2000)
        val original = waitForColor { it != 0 }
        compose.onNodeWithText("Light").performClick()
        setSlider(0, 0.7f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the render starts
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.onNodeWithText("Reset").performClick()
        // Advances both the main looper's clock and real time by about 3 seconds, so the render
        // that started can finish and post its result. The preview must then equal the original
        // colour exactly, which shows that the late render did not overwrite the reset.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        assertEquals(original, tool.previewColor())
    }

    @Test
    fun filterOpensOnItsPresets() {
        // This test does not call tool.open. It launches the activity itself, reaches Filter
        // through the Functions menu, and hands the scenario to the rule.
        tool.scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Functions").performClick()
        compose.onNodeWithText("Filter").performClick()
        compose.waitForIdle()
        val file = File(context.cacheDir, "filter_in.png")
        // An 8×8 PNG in the cache directory serves as the picked file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tool.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The Vivid preset appearing shows that the screen opened on its preset list.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Vivid")).fetchSemanticsNodes().isNotEmpty() }
    }
}
