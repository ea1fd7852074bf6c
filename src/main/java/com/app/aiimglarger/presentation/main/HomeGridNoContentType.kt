/*
 * Content-type function for grid cards that returns null for every card.
 */
package com.app.aiimglarger.presentation.main

public data object HomeGridNoContentType : (HomeCard) -> Nothing? {
  public override operator fun invoke(item: HomeCard): Nothing? = null
}
