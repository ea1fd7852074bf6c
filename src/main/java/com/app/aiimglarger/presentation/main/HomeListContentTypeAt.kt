/*
 * Returns contentType applied to the HomeCard at the given index of items.
 */
package com.app.aiimglarger.presentation.main

public class HomeListContentTypeAt(
  private val contentType: (HomeCard) -> Any?,
  private val items: List<HomeCard>,
) : (Int) -> Any? {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
