/*
 * Returns the key of the item at a given list index.
 */
package com.app.aiimglarger.presentation.history

class FilterTabRowItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
