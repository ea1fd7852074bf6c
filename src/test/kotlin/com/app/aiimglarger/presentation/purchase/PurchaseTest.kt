/*
 * Robolectric tests that start MainActivity and drive its Compose screens by their visible text.
 * One test opens Settings and expects three credits. It then opens the purchase screen, expects
 * the unavailable-purchases message and waits for the restore reply. The other test writes the
 * purchase cache before launch and expects the Pro label. Each test keeps its ActivityScenario in
 * a field so the @After method can close it.
 */
package com.app.aiimglarger.presentation.purchase

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.presentation.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseTest {
    /**
     * The empty rule starts no activity, so every test must launch one before it looks up nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    @Test
    fun settingsShowsCreditsAndPurchaseShowsBillingUnavailable() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Credits: 3").assertExists()

        compose.onNodeWithText("Upgrade to Pro").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Pro features").assertExists()
        compose.onNodeWithText("Purchases are unavailable right now.").assertExists()

        compose.onNodeWithText("Restore").performClick()
        // The restore reply comes later, so this polls for up to 5000 ms and fails the test if no
        // node with that text appears.
        compose.waitUntil(5000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("No purchases found or subscription expired"))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun paidSetByTestCodeShowsPro() {
        // Paid is set here, in test code only: the cache PurchaseManager keeps of an owned product.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("purchase", Context.MODE_PRIVATE).edit()
            .putString("purchase_type", BillingManager.LIFETIME_PURCHASE).commit()
        // The preference was written with commit, which finishes before it returns, so the
        // activity can read it at launch.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Pro").assertExists()
    }
}
