package com.app.aiimglarger.presentation.main

/**
 * Returns null for every card, so all cards share one content type.
 */
public data object HomeContent942rkJoLambda71Items1 : Function1<HomeCard, Nothing?> {
  public override operator fun invoke(item: HomeCard): Nothing? = null
}
