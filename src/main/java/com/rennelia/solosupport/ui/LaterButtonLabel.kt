/*
 * Draws the plain "Later" text as content for a button's RowScope slot.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object LaterButtonLabel {
    @Composable
    fun invoke(textButtonScope: RowScope) {
        Text("Later")
    }
}
