/*
 * Maps a list index to the content type of that item.
 */
package com.app.aiimglarger.presentation.batch

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
