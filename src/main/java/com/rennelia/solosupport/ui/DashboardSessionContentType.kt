/*
 * Maps a list index to a content type by applying the Session-typed function to the session at
 * that index.
 */
package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.Session

class DashboardSessionContentType(
  private val contentType: (Session) -> Any?,
  private val items: List<Session>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
