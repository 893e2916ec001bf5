/*
 * Maps any item to null and never reads the item.
 */
package com.rennelia.solosupport.ui

private object NullItemMapper : (Any) -> Any? {
    override fun invoke(unusedItem: Any): Any? = null
}
