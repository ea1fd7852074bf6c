package com.app.aiimglarger.presentation.batch

/**
 * Returns null for every item; Void? can hold no other value.
 */
object NullItemKey : (Any?) -> Void? {
    override fun invoke(i: Any?): Void? = null
}
