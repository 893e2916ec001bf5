// Stand-in data for the control plane, the sign-in service and the host agent, used by tests and
// local runs: the shapes of stubs/seed.json and of the rows the stand-in server keeps in memory.
package com.rennelia.solosupport.stubs

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * One JSON setup for every test and local run, shared by the three stand-ins so that a user
 * known to the sign-in service and the same user's workspaces can never disagree.
 */
internal val stubJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    // The app decodes a missing nullable key as null, so nulls are left out like the hosts do.
    explicitNulls = false
}

/**
 * The whole seed file. Rows that the app sees are written in the app's wire shapes, so a row can
 * be sent as it is; account flags and removal locks stay on the server side.
 */
@Serializable
internal data class Seed(
    val tenants: List<TenantRow> = emptyList(),
    val users: List<UserRow> = emptyList(),
    val memberships: List<MembershipRow> = emptyList(),
    val invitations: List<InvitationRow> = emptyList(),
    val customerOrgs: List<CustomerOrgRow> = emptyList(),
    val customers: List<CustomerRow> = emptyList(),
    val devices: List<DeviceRow> = emptyList(),
    val sessions: List<SessionRow> = emptyList(),
    val supportRequests: List<SupportRequestRow> = emptyList(),
    /** Devices whose removal the control plane refuses with 409, as for a device under a legal hold. */
    val removalLockedDeviceIds: List<String> = emptyList(),
    /** Plain STUN URLs handed out as they are. */
    val stunUrls: List<String> = emptyList(),
    /** TURN URLs; each call gets short-lived credentials signed with turnSecret. */
    val turnUrls: List<String> = emptyList(),
    val turnSecret: String = "stand-in-turn-secret",
) {
    companion object {
        fun load(file: File): Seed = stubJson.decodeFromString(serializer(), file.readText())
    }
}

@Serializable
internal data class TenantRow(
    val id: String,
    val name: String,
    val slug: String,
    val planTier: String = "starter",
    val region: String = "us-east",
    val technicianSeats: Int = 1,
    val createdAt: String = "",
)

/**
 * An account. The flags say which sign-in paths know it, so one row drives both the control-plane
 * login and the sign-in service's password grant.
 */
@Serializable
internal data class UserRow(
    val id: String,
    val email: String,
    val name: String,
    /** Null for accounts that only sign in through a provider, such as the Google user. */
    var password: String? = null,
    /** Known to the sign-in service: the password grant works and control-plane logins say loginPath "supabase". */
    var signInService: Boolean = false,
    /** A control-plane-only account that should move to the sign-in service (needsIdentityUpgrade). */
    var legacy: Boolean = false,
    /**
     * The sign-in service already holds this email under an identity of its own (whose password
     * the seed does not know), so the identity upgrade sends a recovery link instead of an invite.
     */
    val signInServiceHasEmail: Boolean = false,
    val emailConfirmed: Boolean = true,
    /** Password changes need a nonce from POST /api/auth/password/reauthenticate. */
    val reauthenticationRequired: Boolean = false,
    /** The account that GET /auth/v1/authorize?provider=google signs in. */
    val googleSignIn: Boolean = false,
)

/** role is owner, admin, technician or customer; customers carry their customer org. */
@Serializable
internal data class MembershipRow(
    val id: String,
    val userId: String,
    val tenantId: String,
    val role: String,
    val status: String = "active",
    val customerOrgId: String? = null,
    val accountType: String = "business",
    val createdAt: String = "",
)

@Serializable
internal data class InvitationRow(
    val id: String,
    val tenantId: String,
    val email: String,
    val role: String,
    val expiresAt: String,
)

/** deviceCount is worked out from the devices whenever a snapshot is built. */
@Serializable
internal data class CustomerOrgRow(
    val id: String,
    val tenantId: String,
    val name: String,
    val industry: String = "",
    val primaryContact: String = "",
    val deviceCount: Int = 0,
    val createdAt: String = "",
)

@Serializable
internal data class CustomerRow(
    val id: String,
    val customerOrgId: String,
    val name: String,
    val email: String,
    val status: String = "active",
    val createdAt: String = "",
)

/** mode is "host-agent" (managed, unattended-capable) or "quick-support" (attended). */
@Serializable
internal data class DeviceRow(
    val id: String,
    val tenantId: String,
    val customerOrgId: String = "",
    val name: String,
    val hostname: String? = null,
    val customLabel: String? = null,
    val tags: List<String> = emptyList(),
    val platform: String = "",
    val mode: String,
    val assignedPolicyId: String = "",
    val status: String,
    val lastSeenAt: String = "",
    val monitors: Int = 1,
    val unattendedAccess: Boolean = false,
    val installedVersion: String = "",
    val allowedTechnicianIds: List<String> = emptyList(),
    val systemInfo: JsonObject? = null,
)

@Serializable
internal data class SessionRow(
    val id: String,
    val tenantId: String,
    val customerOrgId: String = "",
    val deviceId: String = "",
    val supportRequestId: String? = null,
    val technicianId: String = "",
    val status: String,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val joinMode: String,
    val sessionCode: String? = null,
    val capabilities: List<String> = emptyList(),
)

@Serializable
internal data class SupportRequestRow(
    val id: String,
    val tenantId: String,
    val customerOrgId: String = "",
    val requesterName: String = "",
    val requesterEmail: String = "",
    val issueSummary: String = "",
    val priority: String = "standard",
    val state: String = "",
    val sessionCode: String = "",
    val createdAt: String = "",
    val requestedPlatform: String = "",
)
