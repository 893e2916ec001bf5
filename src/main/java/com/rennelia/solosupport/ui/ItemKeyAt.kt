/*
 * Resolves an index to a key by applying key to the item stored at that index.
 */
package com.rennelia.solosupport.ui

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
