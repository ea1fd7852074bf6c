package com.app.aiimglarger.presentation.enlarge

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Parameterless callback that hands the held states to onEnlargeAction, so a click handler needs
 * no arguments.
 */
class EnlargeActionLambda(
    val `$onAction`: () -> Unit,
    val `$uiState`: State<*>,
    val `$options`: State<*>,
    val `$showDialog`: MutableState<*>,
    val `$pendingAction`: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() {
        onEnlargeAction(`$onAction`, `$uiState`, `$options`, `$showDialog`, `$pendingAction`)
    }
}
