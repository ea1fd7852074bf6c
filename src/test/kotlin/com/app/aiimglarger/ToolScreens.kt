package com.app.aiimglarger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.di.DatabaseModule
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import photoaistub.PhotoAIStubServer

/**
 * Test helpers for the single-image tools, used the way a person reaches them from Home. As a rule
 * it points the app at a fresh stand-in photo server for each test, and afterwards closes the
 * activity (clearing its view models, so no work outlives the test) and the server.
 */
class ToolScreens(private val compose: ComposeTestRule) : ExternalResource() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    lateinit var server: PhotoAIStubServer
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun before() {
        // FileProvider keeps its paths in a static map, which outlives a test's data folder here.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server = PhotoAIStubServer()
        System.setProperty("photoai.base.url", server.baseUrl())
    }

    override fun after() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    /** Starts the app, taps the Home card and answers the picker with the image. */
    fun open(card: String, image: Bitmap) {
        val file = File(context.cacheDir, "tool_input.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(card))
        compose.onNodeWithText(card).performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** The colour at the middle of the preview, as drawn in the window. */
    fun previewColor(): Int {
        val center = compose.onNodeWithContentDescription("Preview").fetchSemanticsNode().boundsInWindow.center
        var color = 0
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            color = shot.getPixel(center.x.toInt(), center.y.toInt())
        }
        return color
    }

    /** Waits, letting debounce delays pass, until the condition holds. */
    fun waitFor(timeout: Long = 10000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun waitForColor(condition: (Int) -> Boolean): Int {
        var color = 0
        waitFor { previewColor().also { color = it }.let(condition) }
        return color
    }

    /** Whether history holds a finished record of this type (read through the app's own database). */
    fun historyHasSucceeded(type: PhotoAIType): Boolean {
        val db = DatabaseModule.provideAppDatabase(context)
        val records = runBlocking { db.historyDao().getAllRecords().first() }
        db.close()
        return records.any { it.type == type && it.status == ProcessingStatus.SUCCESS }
    }
}
