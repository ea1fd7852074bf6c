package com.app.aiimglarger.presentation.history

/**
 * Maps a lazy-list index to the caller's key for that item; an index outside items throws.
 */
class FilterTabRowItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
