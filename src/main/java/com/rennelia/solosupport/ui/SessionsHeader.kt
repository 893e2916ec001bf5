/*
 * Draws the heading block for the sessions list item: a bold headline-sized title followed by a
 * short subtitle.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SessionsHeader {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Text(
            "Sessions",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // The subtitle takes the theme's tertiary colour, which sets it apart from the bold title
        // above.
        Text("Open live remote-control sessions.", color = MaterialTheme.colorScheme.tertiary)
    }
}
