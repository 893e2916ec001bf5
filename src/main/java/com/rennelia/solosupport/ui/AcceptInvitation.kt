package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.OrganizationAccepted

/**
 * The client takes the session before the invitation id.
 */
suspend fun SoLoTechnicianViewModel.acceptInvitation(id: String, session: String): OrganizationAccepted =
    controlPlaneClient.acceptInvitation(session, id)
