/*
 * Content-type function for list cards that returns null for every card.
 */
package com.app.aiimglarger.presentation.main

public data object HomeListNoContentType : (HomeCard) -> Nothing? {
  public override operator fun invoke(item: HomeCard): Nothing? = null
}
