package com.rennelia.solosupport.ui

/**
 * Nothing here catches errors, so failures reach the caller.
 */
suspend fun SoLoTechnicianViewModel.createOrganization(name: String, slug: String, session: String) {
    controlPlaneClient.createOrganization(session, name, slug)
}
