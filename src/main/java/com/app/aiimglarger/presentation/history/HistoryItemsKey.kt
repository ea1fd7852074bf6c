package com.app.aiimglarger.presentation.history

/**
 * Same index-to-key mapping as the filter row, for history items.
 */
class HistoryItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
