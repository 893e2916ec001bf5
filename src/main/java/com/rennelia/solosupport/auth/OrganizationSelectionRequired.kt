/*
 * Signals that an organization must be chosen, carrying the available choices.
 */
package com.rennelia.solosupport.auth

import com.rennelia.solosupport.data.MyOrganizations

internal class OrganizationSelectionRequired(
    val organizations: MyOrganizations,
) : Exception("Choose an organization to continue.")
