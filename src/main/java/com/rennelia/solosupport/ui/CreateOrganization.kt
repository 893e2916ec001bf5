/*
 * Creates an organization via the control plane client, token first.
 */
package com.rennelia.solosupport.ui

suspend fun SoLoTechnicianViewModel.createOrganization(name: String, slug: String, accessToken: String) {
    controlPlaneClient.createOrganization(accessToken, name, slug)
}
