/*
 * Exercises PhotoAIService.processImage against a local stub server under Robolectric with native
 * graphics, and collects every phase the returned flow emits. Before each test a fresh stub starts
 * and its base URL goes into the photoai.base.url system property; each test builds its service
 * only after that, and the tests rely on the service taking its address from there. The stub is
 * closed after every test. One test checks the order of phase kinds and the size of the completed
 * image, and the other checks that a server error ends the flow in Failed.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap
import android.graphics.Color
import com.app.aiimglarger.data.network.PhotoAIService.ProcessingPhase
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import photoaistub.PhotoAIStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoAIServiceTest {
    private lateinit var server: PhotoAIStubServer

    @Before
    fun startServer() {
        server = PhotoAIStubServer()
        // Set before any PhotoAIService is created in the test, so a new service points at this
        // run's stub port.
        System.setProperty("photoai.base.url", server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /**
     * A flat 40×30 image, so enlarging by 2 must give back exactly 80×60.
     */
    private fun image() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 80, 40)) }

    @Test
    fun enlargeRunsThroughThePhasesAndReturnsTheLargerImage() = runBlocking {
        val phases = PhotoAIService().processImage(image(), PhotoAIService.TYPE_ENLARGER, "tester", 2).toList()

        // distinct keeps the first occurrence of each phase class in emission order, so repeated
        // Processing emissions collapse to one and the list checks only the order of the four
        // kinds.
        val kinds = phases.map { it::class }.distinct()
        assertEquals(
            listOf(ProcessingPhase.Uploading::class, ProcessingPhase.Processing::class,
                ProcessingPhase.Downloading::class, ProcessingPhase.Completed::class),
            kinds
        )
        val done = phases.last() as ProcessingPhase.Completed
        assertEquals(80, done.bitmap.width)
        assertEquals(60, done.bitmap.height)
        // The stub listens on the loopback address, so the result URL must come from it.
        assertTrue(done.resultUrl.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun serverErrorEndsInFailed() = runBlocking {
        // The scale is left to its default; type 99 makes the stub answer with an error, and the
        // flow must end with Failed instead of throwing, or toList would rethrow the error.
        val phases = PhotoAIService().processImage(image(), 99, "tester").toList()
        assertTrue(phases.last() is ProcessingPhase.Failed)
    }
}
