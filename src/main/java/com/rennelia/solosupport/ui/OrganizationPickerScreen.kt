/*
 * Renders a scrollable screen that lists the user's organization memberships and pending
 * invitations, with an optional form for creating a new organization. All data arrives through
 * MyOrganizations and the loading flag, and every action goes back to the caller through the
 * lambda parameters. The screen itself does no network or storage work. While loading is true,
 * each button is disabled and a progress bar is shown, so a second tap cannot fire the same
 * callback while the first is still running.
 */
package com.rennelia.solosupport.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rennelia.solosupport.data.MyOrganizations

@Composable
fun OrganizationPickerScreen(
    data: MyOrganizations,
    loading: Boolean,
    onSelect: (String) -> Unit,
    onAccept: (String) -> Unit,
    onCreate: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The form state uses remember rather than rememberSaveable, so the open form and any typed
    // name or slug are lost if this composition is recreated.
    var showCreate by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }

    Cc.colors.let { c ->
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CcBrandMark(40)
            Text("Your organizations", style = MaterialTheme.typography.headlineMedium, color = c.text)
            Text("Choose where you want to work. Devices, sessions and permissions stay with each organization.", color = c.textSecondary)

            // Each membership gets its own panel, and only an "active" membership offers Open. Any
            // other status shows a warning pill instead, so the user cannot enter that
            // organization from here.
            for (row in data.memberships) {
                CcPanel(title = row.slug) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(row.name, style = MaterialTheme.typography.titleMedium, color = c.text)
                            // Only the first character is uppercased, so a role of "admin" is
                            // shown as "Admin".
                            Text(
                                row.role.replaceFirstChar { it.uppercase() },
                                color = c.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (row.status == "active") {
                            Button(
                                onClick = { onSelect(row.slug) },
                                enabled = !loading,
                                shape = ccButtonShape,
                                colors = ccPrimaryButtonColors(),
                            ) { Text("Open") }
                        } else {
                            CcPill(statusLabel(row.status), CcTone.Warning)
                        }
                    }
                }
            }

            // This empty-state hint depends only on memberships. Invitations are still listed
            // below it, so a user with no memberships but one invite sees both.
            if (data.memberships.isEmpty()) {
                Text(
                    "You don’t belong to an organization yet. Accept an invitation or create one.",
                    color = c.textSecondary,
                )
            }

            for (invite in data.invitations) {
                CcPanel(title = "Invitation", accent = c.brand) {
                    Text(invite.name, style = MaterialTheme.typography.titleMedium, color = c.text)
                    // Unlike the membership rows, the role here is shown exactly as stored, with
                    // no capitalization.
                    Text("Join as ${invite.role} · ${invite.email}", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // Accepting passes the invitation id, whereas opening a membership passes its
                    // slug.
                    Button(
                        onClick = { onAccept(invite.id) },
                        enabled = !loading,
                        shape = ccButtonShape,
                        colors = ccPrimaryButtonColors(),
                    ) { Text("Accept") }
                }
            }

            Text(
                "To join an existing organization, ask its administrator to invite your sign-in email.",
                color = c.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )

            OutlinedButton(onClick = onRefresh, enabled = !loading, shape = ccButtonShape, colors = ccOutlineButtonColors(), border = ccOutlineBorder()) { Text("Refresh") }

            // When canCreate is false, this toggle is hidden, and the form below can only appear
            // if showCreate was already true.
            if (data.canCreate) {
                OutlinedButton(onClick = { showCreate = !showCreate }, enabled = !loading, shape = ccButtonShape, colors = ccOutlineButtonColors(), border = ccOutlineBorder()) {
                    Text("Create organization")
                }
            }

            if (showCreate) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(160) },
                    label = { Text("Organization name") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = slug,
                    onValueChange = { slug = it.lowercase().take(63) },
                    label = { Text("Web address") },
                    supportingText = { Text("$slug.orgportal.example") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The whole slug must be 1 to 63 lowercase letters, digits or hyphens, and it
                // cannot start or end with a hyphen. So "a" and "my-org" pass, while "-org",
                // "org-" and "" fail. A name made only of spaces also fails because of isNotBlank.
                val valid = name.isNotBlank() && Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matches(slug)
                // Both values are trimmed before they reach onCreate. Because the regex already
                // rejects any whitespace in the slug, trimming only changes the name in practice.
                Button(
                    onClick = { onCreate(name.trim(), slug.trim()) },
                    enabled = !loading && valid,
                    shape = ccButtonShape,
                    colors = ccPrimaryButtonColors(),
                ) { Text("Create and continue") }
            }

            // The bar appears only while loading, which is the same condition that disables every
            // button on the screen.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.brand)
            // Sign out is disabled while loading as well, so the user cannot leave in the middle
            // of a select, accept or create call.
            TextButton(onClick = onSignOut, enabled = !loading) { Text("Sign out", color = c.textSecondary) }
        }
    }
}
