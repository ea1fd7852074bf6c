package com.app.aiimglarger.presentation.batch

/**
 * Returns null for every item; Nothing? can hold no other value.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
