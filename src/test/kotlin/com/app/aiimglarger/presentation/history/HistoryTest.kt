/*
 * Tests the History tab against a stub server and the app's real database. Records are created
 * through HistoryRepository on that database before the activity launches; the tab is then opened
 * and its rows are counted by their Delete buttons. The tests cover filtering by type, deleting
 * one row or all rows together with their files, a detail screen that follows a server task to
 * success and then saves at a cost of one credit, and migrating a version 3 database.
 */
package com.app.aiimglarger.presentation.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.network.PhotoAIService.ProcessingPhase
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.di.DatabaseModule
import com.app.aiimglarger.presentation.MainActivity
import java.io.File
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import photoaistub.PhotoAIStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The stub starts when the test instance is built, and its URL goes into the property before
     * any PhotoAIService is created. JUnit 4 builds a new instance for each test, so each test
     * gets its own server.
     */
    private val server = PhotoAIStubServer().also { System.setProperty("photoai.base.url", it.baseUrl()) }

    /**
     * Nullable because the migration test never launches the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closing the activity clears its view models, so no polling outlives the test. */
    @After
    fun tearDown() {
        scenario?.close()
        server.close()
    }

    private fun image() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    /** Records made through the app's HistoryRepository before the app opens its database. */
    private fun createRecords(vararg records: Pair<String, PhotoAIType>): List<HistoryRecord> {
        // provideAppDatabase gives the same database the app opens, so records written here are
        // the ones it lists. Closing it afterwards frees the file for the app's own instance.
        val db = DatabaseModule.provideAppDatabase(context)
        val repository = HistoryRepository(context, db.historyDao(), PhotoAIService())
        return runBlocking {
            records.map { (code, type) ->
                repository.getRecordById(repository.createRecord(image(), code, type, 2, 40, 30))!!
            }.also { db.close() }
        }
    }

    private fun openHistoryTab(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            scenario = it
            compose.onNodeWithText("History").performClick()
            compose.waitForIdle()
        }

    private fun rowCount() = compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().size

    @Test
    fun recordsShowAndTheTypeFilterNarrowsThem() {
        createRecords("a" to PhotoAIType.ENLARGER, "b" to PhotoAIType.RETOUCH, "c" to PhotoAIType.RETOUCH)
        openHistoryTab()
        // Three records give three rows.
        assertEquals(3, rowCount())

        // Index 0 is clicked as the type filter; the matching rows come after it. The counts then
        // expect one Enlarger row and two Retouch rows.
        compose.onAllNodesWithText("Enlarger")[0].performClick()
        compose.waitForIdle()
        assertEquals(1, rowCount())
        compose.onAllNodesWithText("Retouch")[0].performClick()
        compose.waitForIdle()
        assertEquals(2, rowCount())
    }

    @Test
    fun deletingOneAndDeletingAllRemoveRowsAndFiles() {
        val records = createRecords("a" to PhotoAIType.ENLARGER, "b" to PhotoAIType.ENLARGER)
        openHistoryTab()
        // The first Delete is expected to remove the newest record, the one with the largest
        // createTime, and both of its files must be gone.
        val newest = records.maxBy { it.createTime }

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitUntil(5000) { rowCount() == 1 }
        assertFalse(File(newest.thumbnailPath).exists())
        assertFalse(File(newest.originalPath).exists())

        // The icon opens a confirmation whose button carries the same text. After confirming,
        // every record's thumbnail must be deleted.
        compose.onNodeWithContentDescription("Delete all").performClick()
        compose.onNodeWithText("Delete all").performClick()
        compose.waitUntil(5000) { rowCount() == 0 }
        compose.onNodeWithText("No history").assertExists()
        records.forEach { assertFalse(File(it.thumbnailPath).exists()) }
    }

    @Test
    fun detailFollowsTheServerToTheResultAndSavingSpendsACredit() {
        val code = runBlocking {
            // A real run on the stub yields a task code the server knows. first returns the code
            // of the first Processing phase and cancels the rest of the flow.
            PhotoAIService().processImage(image(), PhotoAIService.TYPE_ENLARGER, "tester", 2)
                .filterIsInstance<ProcessingPhase.Processing>().first().taskCode
        }
        createRecords(code to PhotoAIType.ENLARGER)
        val scenario = openHistoryTab()
        // Index 1 is the record's row rather than the filter, and it opens the detail, which
        // follows the task until it succeeds.
        compose.onAllNodesWithText("Enlarger")[1].performClick()

        compose.waitUntil(15000) { compose.onAllNodes(hasText("Save to photos")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Status: Succeed").assertExists()
        compose.onNodeWithText("Save to photos").performClick()
        compose.waitUntil(10000) { compose.onAllNodesWithText("Image saved to photos").fetchSemanticsNodes().isNotEmpty() }
        val inserts = shadowOf(context.contentResolver).insertStatements
        assertTrue(inserts.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })

        // Back on Home, the header shows one credit fewer than a new install's 3.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("2").assertExists()
    }

    @Test
    fun version3DatabaseMigratesAndKeepsItsRows() {
        // The table is built by hand without the width columns, and the stored version is set to
        // 3, so the app's database builder treats the file as an old version when it opens it.
        val file = context.getDatabasePath("ai_enlarger_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE history_records (id TEXT NOT NULL, code TEXT NOT NULL, type TEXT NOT NULL, " +
                    "status TEXT NOT NULL, thumbnailPath TEXT NOT NULL, originalPath TEXT NOT NULL, resultUrl TEXT, " +
                    "scaleRadio INTEGER, createTime INTEGER NOT NULL, PRIMARY KEY(id))"
            )
            db.execSQL("INSERT INTO history_records VALUES ('r1', 'c1', 'RETOUCH', 'SUCCESS', '/t.jpg', '/o.jpg', 'http://x/y', NULL, 5)")
            db.version = 3
        }

        val database = DatabaseModule.provideAppDatabase(context)
        // Opening the app's database runs the migration, after which the old row must still be
        // readable by its id.
        val record = runBlocking { database.historyDao().getRecordById("r1") }!!
        database.close()
        assertEquals(PhotoAIType.RETOUCH, record.type)
        assertEquals("http://x/y", record.resultUrl)
        // The migrated row keeps its type and URL, and the new originalWidth reads 0.
        assertEquals(0, record.originalWidth)
    }
}
