package com.app.aiimglarger.presentation.main

/**
 * Maps an index to the content type of the card at that position.
 */
public class HomeContent942rkJoLambda71Items3(
  private val contentType: Function1<HomeCard, Any?>,
  private val items: List<HomeCard>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
