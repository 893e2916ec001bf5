/*
 * Function object that ignores its argument and always returns null.
 */
package com.rennelia.solosupport.ui

internal object DashboardDeviceNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
