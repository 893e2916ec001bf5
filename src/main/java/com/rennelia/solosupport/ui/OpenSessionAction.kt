/*
 * Turns the view model's openSession into a callback that takes a session id.
 */
package com.rennelia.solosupport.ui

private class OpenSessionAction(
    private val viewModel: SoLoTechnicianViewModel
) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.openSession(sessionId)
    }
}
