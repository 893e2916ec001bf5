/*
 * Renders the "Active sessions" heading for a lazy list item through the shared SectionTitle
 * composable.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ActiveSessionsSectionTitle {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        SectionTitle("Active sessions")
    }
}
