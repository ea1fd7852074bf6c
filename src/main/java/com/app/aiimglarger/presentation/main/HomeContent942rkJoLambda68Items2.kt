package com.app.aiimglarger.presentation.main

/**
 * Turns a grid index into the key that the key function gives for that card.
 */
public class HomeContent942rkJoLambda68Items2(
  private val key: Function1<HomeCard, Any>,
  private val items: List<HomeCard>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
