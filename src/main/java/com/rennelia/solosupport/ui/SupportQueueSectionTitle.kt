/*
 * Renders the "Support queue" heading for a lazy list item through the shared SectionTitle
 * composable.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object SupportQueueSectionTitle {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        SectionTitle("Support queue")
    }
}
