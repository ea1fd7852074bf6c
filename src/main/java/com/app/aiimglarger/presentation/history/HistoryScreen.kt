/*
 * Lists HistoryViewModel's filtered records under a row of type chips, or shows an empty message.
 * It refreshes once on entry into the composition. Row taps go through onNavigate, which reshapes
 * the route when onTaskDone is set and otherwise passes it unchanged to onNavigateToEditor.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.PhotoAIType

/**
 * The chip set and its order: four types with their labels, so UPSCALE, BATCH_UPSCALE, SHARPEN and
 * FILTER get no chip of their own.
 */
private val filterTabs = listOf(
    PhotoAIType.ALL to R.string.filter_all,
    PhotoAIType.ENLARGER to R.string.filter_enlarger,
    PhotoAIType.ENHANCE to R.string.filter_enhance,
    PhotoAIType.RETOUCH to R.string.filter_retouch
)

/**
 * History list: type filter chips and the records. As MainScreen's tab it hands each row's route
 * to onNavigateToEditor; as its own route it has a back button and hands the record id to
 * onTaskDone.
 */
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel = hiltViewModel(),
    onNavigateToEditor: (String) -> Unit = {},
    onBack: (() -> Unit)? = null,
    onTaskDone: ((String) -> Unit)? = null
) {
    val records by viewModel.filteredRecords.collectAsState()
    val currentFilter by viewModel.currentFilter.collectAsState()
    // substringAfter returns the whole route when the prefix is missing. Example:
    // "history_detail/42" reaches onTaskDone as "42", and a route without the prefix reaches it
    // unchanged.
    val onNavigate: (String) -> Unit =
        onTaskDone?.let { done -> { route: String -> done(route.substringAfter("history_detail/")) } } ?: onNavigateToEditor

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshHistory() }

    Column(modifier = Modifier.fillMaxSize()) {
        // Only drawn when onBack is non-null.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), tint = Color.White)
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The key helper gets a selector that picks each tab's type, and the content-type
            // helper gets one that returns null; each chip receives the current filter and
            // setFilter.
            items(
                count = filterTabs.size,
                key = FilterTabRowItemKey({ it.first }, filterTabs),
                contentType = FilterTabRowContentType({ null }, filterTabs)
            ) { index ->
                FilterTabRowItem(filterTabs, currentFilter, viewModel::setFilter)(this, index)
            }
        }
        // The same message covers an empty history and a filter that matches nothing.
        if (records.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.label_no_history), color = Color.White)
                    Text(stringResource(R.string.label_no_history_desc), color = Color.White.copy(alpha = 0.6f))
                }
            }
        } else {
            // The 100dp bottom padding lets the last row scroll up past the bottom 100dp of the
            // list.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Record ids are the key selector, so rows stay tied to their records when a
                // filter change or a delete shifts indexes; each row gets the full list,
                // onNavigate and the view model.
                items(
                    count = records.size,
                    key = HistoryItemsKey({ it.id }, records),
                    contentType = HistoryItemsContentType({ null }, records)
                ) { index ->
                    HistoryItemContent(records, onNavigate, viewModel)(this, index)
                }
            }
        }
    }
}
