/*
 * Callback that passes a chosen invitation id to the view model to accept it.
 */
package com.rennelia.solosupport.ui

private class SoLoTechnicianAppInvitationAccept(
    private val viewModel: SoLoTechnicianViewModel,
) : (String) -> Unit {
    override fun invoke(invitationId: String) {
        viewModel.acceptInvitation(invitationId)
    }
}
