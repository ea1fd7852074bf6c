/*
 * Adapts a per-card span function to an index-based one: each index is mapped to its card in
 * items, and the wrapped function picks that card's span.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class HomeGridSpanAt(
  private val span: (LazyGridItemSpanScope, HomeCard) -> GridItemSpan,
  private val items: List<HomeCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  public override operator fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int):
      GridItemSpan = span(lazyGridItemSpanScope, items[index])
}
