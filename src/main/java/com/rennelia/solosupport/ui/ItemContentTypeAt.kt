/*
 * Turns an index into a content type by passing items[index] to contentType; out-of-range indexes
 * throw.
 */
package com.rennelia.solosupport.ui

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
