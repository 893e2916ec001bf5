package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SetPasswordButtonLabel(busy: MutableState<Boolean>) {
    // The label switches to "Saving..." while busy is true.
    Text(if (busy.value) "Saving..." else "Save password")
}
