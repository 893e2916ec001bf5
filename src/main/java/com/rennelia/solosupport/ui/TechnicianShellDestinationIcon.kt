/*
 * Shows the icon returned by the destination's icon() with no content description, so it is
 * treated as decorative.
 */
package com.rennelia.solosupport.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun TechnicianShellDestinationIcon(destination: TechnicianDestination) {
    Icon(
        imageVector = destination.icon(),
        contentDescription = null,
    )
}
