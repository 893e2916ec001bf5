/*
 * A one-argument function that ignores its item and always returns null, with a reusable INSTANCE.
 */
package com.rennelia.solosupport.ui

import kotlin.jvm.internal.Lambda

class NullContentType : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?) = null

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
