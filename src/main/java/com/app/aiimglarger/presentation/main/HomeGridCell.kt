/*
 * Renders one lazy-grid cell by looking up the card at the given index and showing it with a click
 * handler that passes its function type to the selection callback.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.app.aiimglarger.data.model.PhotoAIType

public class HomeGridCell(
  private val items: List<HomeCard>,
  private val onFunctionSelected: (PhotoAIType) -> Unit,
) {
  @Composable
  public operator fun LazyGridItemScope.invoke(index: Int) {
    // The index must lie within items, or the list lookup throws.
    val card: HomeCard = items[index]
    // Click handler is kept across recompositions until the callback or the card changes
    val onClick: () -> Unit = remember(onFunctionSelected, card) {
      { onFunctionSelected(card.functionType) }
    }
    HomeCardView(card, onClick)
  }
}
