/*
 * Robolectric tests that start MainActivity with native graphics and check the home cards, the
 * image picker launch, and the crash restart path. The server is created and its URL stored in
 * photoai.base.url when the test instance is built, before the rule launches the activity, and it
 * is closed after each test.
 */
package com.app.aiimglarger

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import photoaistub.PhotoAIStubServer

/** The app's start: AiEnlargerApp and MainActivity as the program joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // The app talks to the local stand-in of the online photo service.
    private val server = PhotoAIStubServer().also { System.setProperty("photoai.base.url", it.baseUrl()) }

    @After
    fun stopServer() = server.close()

    @Test
    fun homeShowsItsCards() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is AiEnlargerApp)
        // All three titles must already be composed at start, since the test looks them up without
        // scrolling.
        compose.onNodeWithText("Enlarge & Upscale").assertExists()
        compose.onNodeWithText("Upscale in Batch").assertExists()
        compose.onNodeWithText("AI Enlarger").assertExists()
        saveScreenshot(compose.activity, "home.png")
    }

    @Test
    fun tappingAnImageCardOpensThePicker() {
        compose.onNodeWithText("Enlarge & Upscale").performClick()
        compose.waitForIdle()
        // The card click should start an activity for a result; the test takes the next recorded
        // one and expects the photo picker action.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
    }

    @Test
    fun crashOpensCrashActivityWhichReturnsToMain() {
        val app = ApplicationProvider.getApplicationContext<AiEnlargerApp>()
        // Calls the process-wide default handler directly with a made-up exception on a thread
        // named worker, so the app's installed handler acts as on a real crash and is expected to
        // start CrashActivity.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread("worker"), IllegalStateException("boom"))
        val crashIntent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crashIntent.component!!.className)

        // Creating CrashActivity from that same intent should start MainActivity and finish
        // itself.
        val crash = Robolectric.buildActivity(CrashActivity::class.java, crashIntent).setup().get()
        val next = shadowOf(crash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(crash.isFinishing)

        // The main screen crashing again as it restarts ends there: no second restart.
        val again = Robolectric.buildActivity(CrashActivity::class.java, crashIntent).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
        assertTrue(again.isFinishing)
    }
}

/** Copies the activity's window into target/screens/<name> (captureToImage hangs under Robolectric). */
fun saveScreenshot(activity: android.app.Activity, name: String) {
    val decor = activity.window.decorView
    // Bitmap.createBitmap throws if the window has not been laid out yet, because a zero width or
    // height is not allowed.
    val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
    // PixelCopy answers through the main looper, so idling it here lets the copy finish before the
    // bitmap is written; the empty callback ignores the result code.
    shadowOf(Looper.getMainLooper()).idle()
    // The screens.dir property can move the output folder.
    val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    File(dir, name).outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
