package com.rennelia.solosupport.ui

import com.rennelia.solosupport.data.OrganizationAccepted

/**
 * The client takes the access token before the invitation id.
 */
suspend fun SoLoTechnicianViewModel.acceptInvitation(id: String, accessToken: String): OrganizationAccepted =
    controlPlaneClient.acceptInvitation(accessToken, id)
