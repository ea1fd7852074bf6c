/*
 * Turns each string a flow emits into a toast by writing the message first and then raising the
 * shared show flag.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Shows every emitted message as a toast. */
internal class BatchUpscaleToastCollector(private val toastMessage: MutableState<String>, private val showToast: MutableState<Boolean>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toastMessage.value = value
        showToast.value = true
    }
}
