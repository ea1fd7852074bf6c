/*
 * Returns the content type of the item at an index; out-of-range indices throw.
 */
package com.app.aiimglarger.presentation.history

class HistoryItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
