package com.app.aiimglarger.presentation.navigation

/** Navigation routes; the tool routes match the strings MainScreen sends for each function. */
sealed class Screen(val route: String) {
    object Main : Screen("main")
    object Enlarge : Screen("enlarge")
    object BatchUpscale : Screen("batch_upscale")
    object Beauty : Screen("beauty")
    object Adjust : Screen("adjust")
    object Filter : Screen("filter")
    object History : Screen("history")
    object HistoryDetail : Screen("history_detail/{recordId}") {
        fun createRoute(recordId: String): String = "history_detail/$recordId"
    }
    object Settings : Screen("settings")
    object Purchase : Screen("purchase")
}
