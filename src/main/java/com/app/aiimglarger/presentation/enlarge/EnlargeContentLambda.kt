package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.app.aiimglarger.data.model.EnlargerOptions

/**
 * Holds every argument of EnlargeScreenContent so the call can run later as a composable body that
 * takes only a Composer and a change mask.
 */
class EnlargeContentLambda(
    val `$selectedScale`: Int,
    val `$maxScale`: Int,
    val `$strokeColor`: Int,
    val `$borderColor`: Int,
    val `$options`: EnlargerOptions,
    val `$onOptionsChange`: (EnlargerOptions) -> Unit,
    val `$showNoCreditsDialog`: Boolean,
    val `$isCheckingCredits`: Boolean,
    val `$bitmap`: Bitmap?,
    val `$progress`: Float,
    val `$statusText`: String?,
    val `$onClose`: () -> Unit,
    val `$onEnlarge`: () -> Unit,
    val `$zoom`: Float,
    val `$showMoreSheet`: Boolean,
    val `$showTips`: Boolean,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
    val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Passes the held dirty and changed masks along with the new ones; the argument order must
        // match EnlargeScreenContent's parameters exactly.
        EnlargeScreenContent(`$selectedScale`, `$maxScale`, `$strokeColor`, `$borderColor`, `$options`, `$onOptionsChange`, `$showNoCreditsDialog`, `$isCheckingCredits`, `$bitmap`, `$progress`, `$statusText`, `$onClose`, `$onEnlarge`, `$zoom`, `$showMoreSheet`, `$showTips`, `$$dirty`, `$$dirty1`, `$$changed`, composer, changed)
    }
}
