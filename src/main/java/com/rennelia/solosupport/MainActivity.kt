/*
 * Hosts the Compose UI for the technician app and passes browser sign-in callbacks to the shared
 * view model, both from the launching intent and from intents delivered later to the running
 * activity.
 */
package com.rennelia.solosupport

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennelia.solosupport.ui.SoLoTechnicianApp
import com.rennelia.solosupport.ui.SoLoTechnicianViewModel

class MainActivity : ComponentActivity() {
    /**
     * Set during composition so onNewIntent can reach the view model; while it is still null, a
     * new intent is not passed on.
     */
    private var viewModelRef: SoLoTechnicianViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val viewModel: SoLoTechnicianViewModel = viewModel()
            viewModelRef = viewModel
            // Keyed on Unit, so it runs once when this composition starts rather than on every
            // recomposition.
            LaunchedEffect(Unit) {
                if (intent?.action == Intent.ACTION_VIEW) {
                    viewModel.completeSignIn(intent)
                }
            }
            SoLoTechnicianApp(
                viewModel = viewModel,
                onSignIn = remember(this@MainActivity, viewModel) { { startActivity(viewModel.createSignInIntent()) } },
                onSignInWithCredentials = remember(viewModel) {
                    {
                        // The store-review account, which the solosupport.demoEmail and
                        // solosupport.demoPassword settings replace.
                        viewModel.signInWithCredentials(
                            System.getProperty("solosupport.demoEmail", "technician@demo.example"),
                            System.getProperty("solosupport.demoPassword", "YOUR_TEST_TECHNICIAN_PASSWORD"),
                        )
                    }
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the callback rather than the
        // launch intent.
        setIntent(intent)
        viewModelRef?.completeSignIn(intent)
    }
}
