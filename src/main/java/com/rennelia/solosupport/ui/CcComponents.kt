package com.rennelia.solosupport.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One height for every full-width action, so stacked buttons line up on each screen. */
val ccButtonHeight: Dp = 48.dp

/** Slightly tighter than the 12 dp panels, so a button reads as a control inside its panel. */
val ccButtonShape: Shape = RoundedCornerShape(10.dp)

/**
 * The brand fill with white text. Disabled buttons fall back to the neutral tint, so a locked
 * form does not look like a live call to action.
 */
@Composable
fun ccPrimaryButtonColors(): ButtonColors {
    val c = Cc.colors
    return ButtonDefaults.buttonColors(
        containerColor = c.brandFill,
        contentColor = Color.White,
        disabledContainerColor = c.neutralBg,
        disabledContentColor = c.textMuted,
    )
}

/** Transparent with the palette's text colour, for the secondary action beside a primary one. */
@Composable
fun ccOutlineButtonColors(): ButtonColors {
    val c = Cc.colors
    return ButtonDefaults.outlinedButtonColors(
        containerColor = Color.Transparent,
        contentColor = c.text,
        disabledContentColor = c.textMuted,
    )
}

/** The strong border, because the plain one is nearly invisible on the dark surface. */
@Composable
fun ccOutlineBorder(): BorderStroke = BorderStroke(1.dp, Cc.colors.borderStrong)

/**
 * The bordered surface every screen groups its content in. The title sits above the content with
 * an optional meta text (a count) at the end of the same line. An accent tints the border and
 * puts a dot before the title, so an urgent panel stands out among plain ones.
 */
@Composable
fun CcPanel(
    title: String,
    meta: String? = null,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Cc.colors
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth()
            .background(c.surface, shape)
            .border(1.dp, accent?.copy(alpha = 0.5f) ?: c.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (accent != null) {
                Box(Modifier.size(8.dp).background(accent, CircleShape))
                Spacer(Modifier.width(8.dp))
            }
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = c.text,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (meta != null) {
                Text(meta, color = c.textMuted, fontFamily = Cc.mono, style = MaterialTheme.typography.bodySmall)
            }
        }
        content()
    }
}

/**
 * A list row inside a panel: leading glyph, title and subtitle, trailing pills and actions. Every
 * row except the first is preceded by a divider, like the settings lines. The row is clickable
 * only when onClick is given, so rows that cannot act give no ripple.
 */
@Composable
fun CcRow(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    first: Boolean = false,
    leading: @Composable () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit,
) {
    val c = Cc.colors
    Column(Modifier.fillMaxWidth()) {
        if (!first) HorizontalDivider(color = c.border)
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) c.brandDim else Color.Transparent, RoundedCornerShape(8.dp))
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = c.text,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle takes no line, so the title stays centred on the glyph.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = c.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            trailing()
        }
    }
}

/**
 * A small status badge. Filled pills carry a status; outlined ones (filled = false) carry a
 * secondary attribute such as priority, so the two never look alike in one row.
 */
@Composable
fun CcPill(text: String, tone: CcTone, filled: Boolean = true) {
    val c = Cc.colors
    val (foreground, background) = when (tone) {
        CcTone.Brand -> c.brand to c.brandDim
        CcTone.Success -> c.success to c.successBg
        CcTone.Warning -> c.warning to c.warningBg
        CcTone.Neutral -> c.textSecondary to c.neutralBg
    }
    Text(
        text,
        modifier = Modifier
            .background(if (filled) background else Color.Transparent, CircleShape)
            .border(1.dp, if (filled) Color.Transparent else foreground.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = foreground,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/**
 * The product mark, a brand-filled rounded square. size is in dp and the corner and glyph scale
 * with it, so the mark keeps its look on the sign-in, recovery and picker screens.
 */
@Composable
fun CcBrandMark(size: Int) {
    val c = Cc.colors
    Box(
        Modifier.size(size.dp).background(c.brandFill, RoundedCornerShape((size / 4).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative: the screen title next to the mark already names the app.
        Icon(
            Icons.Filled.SupportAgent,
            contentDescription = null,
            modifier = Modifier.size((size * 0.6f).dp),
            tint = Color.White,
        )
    }
}

/**
 * The signed-in top bar: mark, tenant title, account subtitle and the caller's actions. It pads
 * for the status bar itself, because the shell draws edge to edge.
 */
@Composable
fun CcHeader(
    title: String,
    subtitle: String?,
    actions: @Composable RowScope.() -> Unit,
) {
    val c = Cc.colors
    Column(Modifier.fillMaxWidth().background(c.sidebar).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CcBrandMark(size = 32)
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = c.text,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = c.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
        HorizontalDivider(color = c.border)
    }
}

/** The empty state of a panel: what is missing, then where it will come from. */
@Composable
fun CcEmpty(title: String, message: String) {
    val c = Cc.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = c.text, style = MaterialTheme.typography.titleMedium)
        Text(message, color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** A fixed-size tile behind a row's icon, so rows line up whatever icon they carry. */
@Composable
fun CcDeviceGlyph(content: @Composable () -> Unit) {
    val c = Cc.colors
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.size(36.dp).background(c.bg, shape).border(1.dp, c.border, shape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * The full-width shortcut under the dashboard's start list. Its text differs from the panel
 * title, so the button can be told apart from the heading above it.
 */
@Composable
fun CcStartUnattendedButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(ccButtonHeight),
        shape = ccButtonShape,
        colors = ccPrimaryButtonColors(),
    ) {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Start unattended session")
    }
}

/**
 * One summary tile. The value takes the tone's colour; the caller passes Neutral for a zero count,
 * so only counts that need attention are coloured.
 */
@Composable
fun CcStat(label: String, value: String, modifier: Modifier, tone: CcTone) {
    val c = Cc.colors
    val shape = RoundedCornerShape(12.dp)
    val valueColor = when (tone) {
        CcTone.Brand -> c.brand
        CcTone.Success -> c.success
        CcTone.Warning -> c.warning
        CcTone.Neutral -> c.text
    }
    Column(
        modifier.background(c.surface, shape).border(1.dp, c.border, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(value, color = valueColor, fontFamily = Cc.mono, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = c.textSecondary, style = MaterialTheme.typography.labelMedium)
    }
}

/** A list heading in the shared section style, for lists that are not grouped in panels. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = Cc.colors.textSecondary,
        style = SectionTitleStyle,
    )
}

/**
 * Turns a server status such as "in_progress" into "In progress". A blank status reads "Unknown",
 * so a pill never renders empty.
 */
fun statusLabel(status: String): String =
    status.replace('_', ' ').replace('-', ' ').trim()
        .replaceFirstChar { it.uppercase() }
        .ifEmpty { "Unknown" }

/**
 * Green for reachable or running, amber for waiting on someone, brand red for failures; every
 * other status, including ones the app does not know yet, stays neutral.
 */
fun statusTone(status: String): CcTone = when (status) {
    "online", "idle", "active" -> CcTone.Success
    "requested", "queued", "connecting", "restarting", "pending", "waiting" -> CcTone.Warning
    "failed", "error" -> CcTone.Brand
    else -> CcTone.Neutral
}
