/*
 * Renders an update card from a shared SoftwareUpdateState: a fixed version label, the state's
 * current message, a check button and, only while the state holds a download URL, a download
 * button. The check runs in a coroutine, and `state.checking` disables its button until it ends.
 */
package com.rennelia.solosupport.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SoftwareUpdateCard(state: SoftwareUpdateState) {
  // The scope is tied to this composition, so a running check is cancelled if the card leaves the
  // screen.
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val cc = Cc.colors

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("Version 0.1.49", color = cc.text, style = MaterialTheme.typography.titleMedium)
    Text(state.message, color = cc.textSecondary, style = MaterialTheme.typography.bodyMedium)

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      OutlinedButton(
        onClick = { scope.launch { state.check(true) } },
        enabled = !state.checking,
        shape = ccButtonShape,
        colors = ccOutlineButtonColors(),
        border = ccOutlineBorder(),
      ) { Text(if (state.checking) "Checking…" else "Check for Updates") }

      // A local copy lets `dl` be smart-cast to non-null inside the click lambda, which a property
      // read from another object does not allow.
      val dl = state.downloadUrl
      if (dl != null) {
        // Any failure to start the activity is caught, and the replacement message then shows in
        // the text above.
        Button(
          onClick = {
            // Fall back to a hint when no activity can open the link
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dl))) }
              .onFailure { state.message = "Could not open the download. Visit updates.example/downloads." }
          },
          shape = ccButtonShape,
          colors = ccPrimaryButtonColors(),
        ) { Text("Download update") }
      }
    }
  }
}
