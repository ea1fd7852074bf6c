/*
 * Maps a list index to the key computed for that item.
 */
package com.app.aiimglarger.presentation.batch

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
