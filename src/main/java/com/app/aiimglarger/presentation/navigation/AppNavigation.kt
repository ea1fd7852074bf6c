/*
 * Declares the app's navigation graph and connects each screen's callbacks to one shared
 * `NavHostController`. `MainScreen` reports the route the user chose. For the editing routes, that
 * choice first goes through an image-picker callback, which stores the result in remembered state
 * before navigating. The destination screens then read that state when they compose. Every other
 * screen only pushes routes or pops the back stack, so going back always returns to the screen
 * that opened the current one.
 */
package com.app.aiimglarger.presentation.navigation

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.app.aiimglarger.presentation.MainViewModel
import com.app.aiimglarger.presentation.adjust.AdjustScreen
import com.app.aiimglarger.presentation.adjust.FilterScreen
import com.app.aiimglarger.presentation.batch.BatchUpscaleScreen
import com.app.aiimglarger.presentation.beauty.BeautyScreen
import com.app.aiimglarger.presentation.enlarge.EnlargeScreen
import com.app.aiimglarger.presentation.history.HistoryDetailScreen
import com.app.aiimglarger.presentation.history.HistoryScreen
import com.app.aiimglarger.presentation.main.MainScreen
import com.app.aiimglarger.presentation.purchase.PurchaseScreen
import com.app.aiimglarger.presentation.settings.SettingsScreen
import com.app.aiimglarger.util.ImagePickerHelper

/**
 * Routes for enlarge, adjust, beauty and filter first let the user pick an image and then navigate
 * straight into their screens; batch upscale picks several images first.
 */
@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    mainViewModel: MainViewModel = hiltViewModel(),
    imagePickerHelper: ImagePickerHelper,
    onPickImage: ((Uri) -> Unit) -> Unit,
    onTakePicture: ((Uri) -> Unit) -> Unit,
    onPickMultipleImages: ((List<Uri>) -> Unit) -> Unit,
) {
    // Shared by the enlarge, beauty, adjust and filter routes. It starts as null and is replaced
    // only when a new pick arrives, so it keeps the last image after the user navigates back.
    // Because it is remembered here, above the `NavHost`, it survives recomposition.
    var pendingImageUri by remember { mutableStateOf<Uri?>(null) }
    // The batch counterpart of the single image above; it starts as an empty list until the first
    // multi-pick.
    var pendingImageUris by remember { mutableStateOf<List<Uri>>(emptyList()) }

    // The `{ it }` lambda uses the full width as the offset. The enter animation therefore starts
    // off the right edge, and the exit animation leaves toward the right edge. Both animations
    // last 300 ms.
    val slideInAnimation = slideInHorizontally(tween(300)) { it }
    val slideOutAnimation = slideOutHorizontally(tween(300)) { it }

    NavHost(
        navController = navController,
        startDestination = Screen.Main.route
    ) {
        composable(Screen.Main.route) {
            MainScreen(
                onNavigate = { route ->
                    when (route) {
                        // A `when` branch may list several routes separated by commas, and the
                        // trailing comma is allowed. All four routes share the single-image flow.
                        Screen.Enlarge.route,
                        Screen.Beauty.route,
                        Screen.Adjust.route,
                        Screen.Filter.route,
                        -> {
                            // Navigation runs only inside the picker callback, so the destination
                            // opens only if a URI is delivered. The URI is stored before
                            // `navigate`, so the new screen reads it on its first composition.
                            onPickImage { uri ->
                                pendingImageUri = uri
                                navController.navigate(route)
                            }
                        }
                        Screen.BatchUpscale.route -> {
                            // This follows the same order as the single-image case: store the list
                            // first, then navigate.
                            onPickMultipleImages { uris ->
                                pendingImageUris = uris
                                navController.navigate(route)
                            }
                        }
                        else -> navController.navigate(route)
                    }
                }
            )
        }

        composable(
            Screen.Enlarge.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            // Enlarge receives the picked image under the `initialImageUri` parameter. The beauty,
            // adjust and filter screens receive it as `pendingImageUri`.
            EnlargeScreen(
                onBack = { navController.popBackStack() },
                onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) },
                initialImageUri = pendingImageUri
            )
        }

        composable(
            Screen.BatchUpscale.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            // The picker function is passed through so the screen can request more images itself.
            // Those results go to the screen's own callback, not into `pendingImageUris`.
            BatchUpscaleScreen(
                onPickImages = onPickMultipleImages,
                onBack = { navController.popBackStack() },
                pendingImageUris = pendingImageUris,
                onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) },
            )
        }

        composable(
            Screen.Beauty.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            BeautyScreen(
                onBack = { navController.popBackStack() },
                pendingImageUri = pendingImageUri,
                onNavigateToSubscription = { navController.navigate(Screen.Purchase.route) }
            )
        }

        composable(
            Screen.Adjust.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            AdjustScreen(
                onBack = { navController.popBackStack() },
                pendingImageUri = pendingImageUri,
                onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) }
            )
        }

        // No transitions are given here, so Filter uses the `NavHost` defaults rather than the
        // horizontal slide that the other editing routes use.
        composable(Screen.Filter.route) {
            FilterScreen(
                onBack = { navController.popBackStack() },
                pendingImageUri = pendingImageUri,
                onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) }
            )
        }

        composable(Screen.History.route) {
            // `createRoute` turns the finished task's id into a concrete path. That path must
            // match the pattern registered below for `HistoryDetail`.
            HistoryScreen(
                onBack = { navController.popBackStack() },
                onTaskDone = { taskId ->
                    navController.navigate(Screen.HistoryDetail.createRoute(taskId))
                }
            )
        }

        composable(
            Screen.HistoryDetail.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            HistoryDetailScreen(
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.Settings.route) {
            // Purchase can be reached from Settings and from every editing screen. Each call
            // pushes a new entry, so its back action returns to whichever screen opened it.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToPurchase = { navController.navigate(Screen.Purchase.route) }
            )
        }

        composable(
            Screen.Purchase.route,
            enterTransition = { slideInAnimation },
            exitTransition = { slideOutAnimation }
        ) {
            // This route only pops itself, so backing out of Purchase resumes the screen that
            // pushed it.
            PurchaseScreen(
                onBack = { navController.popBackStack() }
            )
        }
    }
}
