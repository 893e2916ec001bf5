// Stand-in for the control plane's REST API (/api), used by tests and local runs: sign-in,
// workspaces, passwords, the dashboard snapshot and remote sessions, kept in memory.
package com.rennelia.solosupport.stubs

import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.MockResponse

/**
 * Carries the workspace slug; workspace() hands it to resolveWorkspace, and calls that use only
 * caller() ignore it.
 */
internal const val WORKSPACE_HEADER = "X-SoLoSupport-Workspace"

/**
 * Owners and admins count as technicians too, so isTechnician and the snapshot's technician list
 * include them; MANAGER_ROLES is the narrower set for control of any device and for removal.
 */
private val TECHNICIAN_ROLES = setOf("owner", "admin", "technician")
private val MANAGER_ROLES = setOf("owner", "admin")
/**
 * 3 to 40 lowercase letters, digits or hyphens; "ab" and "Harbor" both fail.
 */
private val SLUG_PATTERN = Regex("^[a-z0-9-]{3,40}$")

/** A usable bearer: known, not expired, and its account still exists. */
internal fun StandInState.liveGrant(token: String): AccessGrant? =
    tokens.lookup(token)?.takeIf { tokens.isLive(it) && user(it.userId) != null }

/**
 * The membership a call acts in: the one named by slug, or the only one when no slug is given.
 * Null means "pick a workspace" (403 no_workspace).
 */
internal fun StandInState.resolveWorkspace(userId: String, slug: String?): MembershipRow? {
    val memberships = activeMemberships(userId)
    // A null or blank slug falls back to the sole membership, so an account with none or with
    // several gets null; a given slug is trimmed and must match the tenant of one of the caller's
    // memberships.
    val wanted = slug?.trim()?.takeIf(String::isNotEmpty) ?: return memberships.singleOrNull()
    return memberships.firstOrNull { tenant(it.tenantId)?.slug == wanted }
}

/**
 * Answers every endpoint ControlPlaneClient calls, plus POST /api/devices/{id}/wake. The bearer is
 * checked on each call and the workspace header picks the tenant, so tests see the same refusals
 * the app must handle.
 */
internal class ControlPlaneApi(
    private val state: StandInState,
    private val signalling: Signalling,
    private val baseUrl: () -> String,
) {
    /**
     * A bearer that passed every check in caller(), paired with its account.
     */
    private class Caller(val grant: AccessGrant, val user: UserRow)

    private class Workspace(val caller: Caller, val membership: MembershipRow, val tenant: TenantRow) {
        val isTechnician: Boolean get() = membership.role in TECHNICIAN_ROLES
    }

    /**
     * Routes are tried in order and the first match answers; the value filling {} is handed on as
     * it[0]. apiFailure never returns, so the last line ends any unmatched call with 404
     * not_found.
     */
    fun handle(call: Call): MockResponse {
        call.route("POST", "/api/auth/login")?.let { return login(call) }
        call.route("POST", "/api/auth/refresh")?.let { return refresh(call) }
        call.route("GET", "/api/auth/organizations")?.let { return organizations(call) }
        call.route("POST", "/api/auth/invitations/{}/accept")?.let { return acceptInvitation(call, it[0]) }
        call.route("POST", "/api/public/organizations")?.let { return createOrganization(call) }
        call.route("GET", "/api/auth/me")?.let { return me(call) }
        call.route("PUT", "/api/auth/password")?.let { return setPassword(call) }
        call.route("POST", "/api/auth/password-reset")?.let { return passwordReset(call) }
        call.route("POST", "/api/auth/password/reauthenticate")?.let { return reauthenticate(call) }
        call.route("POST", "/api/auth/upgrade-identity")?.let { return upgradeIdentity(call) }
        // The snapshot needs a workspace but no technician role, so customer members can load it.
        call.route("GET", "/api/snapshot")?.let { return ok(snapshot(workspace(call))) }
        call.route("GET", "/api/ice-servers")?.let { return iceServers(call) }
        call.route("POST", "/api/sessions/unattended")?.let { return startUnattended(call) }
        call.route("POST", "/api/sessions/{}/end")?.let { return endSession(call, it[0]) }
        call.route("POST", "/api/devices/{}/end-sessions")?.let { return endDeviceSessions(call, it[0]) }
        call.route("POST", "/api/devices/{}/wake")?.let { return wake(call, it[0]) }
        call.route("DELETE", "/api/admin/devices/{}")?.let { return deleteDevice(call, it[0]) }
        apiFailure(404, "not_found", "No such endpoint: ${call.method} ${call.path}")
    }

    /**
     * A body that cannot be read as a JSON object ends the call with 400 invalid_request.
     */
    private fun body(call: Call): JsonObject =
        call.jsonBody { apiFailure(400, "invalid_request", "Send a JSON object.") }

    /**
     * Repeats liveGrant's checks one at a time so each refusal has its own 401 code: no Bearer
     * prefix gives unauthorized, an unknown token invalid_token, a stale one token_expired, a
     * deleted account invalid_token again.
     */
    private fun caller(call: Call): Caller {
        val header = call.header("Authorization").orEmpty()
        if (!header.startsWith("Bearer ")) apiFailure(401, "unauthorized", "Sign in to continue.")
        val grant = state.tokens.lookup(header.removePrefix("Bearer ").trim())
            ?: apiFailure(401, "invalid_token", "Your session is no longer valid. Sign in again.")
        if (!state.tokens.isLive(grant)) apiFailure(401, "token_expired", "Your session expired. Sign in again.")
        val user = state.user(grant.userId) ?: apiFailure(401, "invalid_token", "This account no longer exists.")
        return Caller(grant, user)
    }

    /**
     * The default argument runs caller() first, so a bad token answers 401 before any workspace is
     * looked up; the 403 text names the slug only when one was sent.
     */
    private fun workspace(call: Call, caller: Caller = caller(call)): Workspace {
        val slug = call.header(WORKSPACE_HEADER)
        val membership = state.resolveWorkspace(caller.user.id, slug)
            ?: apiFailure(
                403,
                "no_workspace",
                if (slug.isNullOrBlank()) {
                    "Choose a workspace to continue."
                } else {
                    "This account is not a member of the workspace \"$slug\"."
                },
            )
        return Workspace(caller, membership, state.tenant(membership.tenantId)!!)
    }

    /**
     * Customer members pass workspace() but stop here with 403 forbidden.
     */
    private fun technicianWorkspace(call: Call): Workspace =
        workspace(call).also {
            if (!it.isTechnician) apiFailure(403, "forbidden", "Only technicians can do this.")
        }

    /** Without a workspace (several or none), the context is the account's, with no tenant or role. */
    private fun authContext(caller: Caller, membership: MembershipRow?): JsonObject = buildJsonObject {
        val memberships = state.activeMemberships(caller.user.id)
        // The isNotEmpty guard matters because all() is true on an empty list; without it an
        // account with no memberships would count as a customer.
        val customerOnly = memberships.isNotEmpty() && memberships.all { it.role == "customer" }
        put("tokenId", caller.grant.tokenId)
        // A chosen membership decides by its role; with none chosen the account is a customer only
        // when every active membership is a customer one, so owner plus customer memberships give
        // technician.
        val customer = membership?.role == "customer" || (membership == null && customerOnly)
        put("subjectKind", if (customer) "customer" else "technician")
        put("subjectId", caller.user.id)
        put("tenantId", membership?.tenantId.orEmpty())
        put("role", membership?.role.orEmpty())
        put("name", caller.user.name)
        put("email", caller.user.email)
        membership?.customerOrgId?.let { put("customerOrgId", it) }
        // The label follows the token's issuer, not the account: a sign-in service grant says
        // "sign-in service", any other "password".
        put("label", if (caller.grant.issuer == Issuer.SIGN_IN_SERVICE) "sign-in service" else "password")
        put("issuedAt", caller.grant.issuedAt.toString())
    }

    private fun login(call: Call): MockResponse {
        val body = body(call)
        // Only the email is trimmed; the password is compared exactly as sent.
        val email = body.text("email")?.trim().orEmpty()
        val password = body.text("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) apiFailure(400, "invalid_request", "Enter your email and password.")
        val user = state.userByEmail(email)
        // Unconfirmed addresses are refused like a wrong password; the app then shows the
        // confirmation hint it got from the sign-in service.
        if (user?.password == null || user.password != password || !user.emailConfirmed) {
            // An unknown email, an account without a password and a wrong password all give this
            // same 401.
            apiFailure(401, "invalid_credentials", "Incorrect email or password.")
        }
        // For an account the sign-in service knows, the control plane signs in there on the user's
        // behalf (loginPath "supabase"), so the app refreshes those tokens at the sign-in service.
        val issuer = if (user.signInService) Issuer.SIGN_IN_SERVICE else Issuer.CONTROL_PLANE
        val issued = state.tokens.issue(user.id, issuer)
        // Tenant and role fill the context only with exactly one active membership; with none or
        // several authContext leaves them as empty strings.
        val membership = state.activeMemberships(user.id).singleOrNull()
        return ok(
            buildJsonObject {
                put("accessToken", issued.accessToken)
                put("refreshToken", issued.refreshToken)
                put("expiresIn", issued.expiresInSeconds)
                put("user", authContext(Caller(issued.grant, user), membership))
                if (user.signInService) put("loginPath", "supabase")
                // The upgrade flag mirrors the account's legacy flag, while loginPath appears only
                // for sign-in service accounts.
                put("needsIdentityUpgrade", user.legacy)
            },
        )
    }

    private fun refresh(call: Call): MockResponse {
        val refreshToken = body(call).text("refreshToken").orEmpty()
        // Rotation always reissues a control-plane grant, and any token rotate refuses gives 401
        // invalid_refresh_token; the reply carries no user context, unlike login.
        val issued = state.tokens.rotate(refreshToken, Issuer.CONTROL_PLANE)
            ?: apiFailure(401, "invalid_refresh_token", "Your session ended. Sign in again.")
        return ok(
            buildJsonObject {
                put("accessToken", issued.accessToken)
                put("refreshToken", issued.refreshToken)
                put("expiresIn", issued.expiresInSeconds)
            },
        )
    }

    private fun organizations(call: Call): MockResponse {
        // Needs a valid bearer but ignores the workspace header, so every active membership is
        // listed.
        val caller = caller(call)
        val memberships = state.activeMemberships(caller.user.id)
        val now = Instant.now()
        // An invitation is listed only if its email matches the caller's ignoring case, it has not
        // expired and the caller is not already in its tenant.
        val invitations = state.invitations.filter {
            it.email.equals(caller.user.email, ignoreCase = true) &&
                Instant.parse(it.expiresAt).isAfter(now) &&
                memberships.none { member -> member.tenantId == it.tenantId }
        }
        return ok(
            buildJsonObject {
                putJsonArray("memberships") {
                    memberships.forEach { membership ->
                        val tenant = state.tenant(membership.tenantId)!!
                        addJsonObject {
                            put("id", membership.id)
                            put("tenantId", tenant.id)
                            put("name", tenant.name)
                            put("slug", tenant.slug)
                            put("role", membership.role)
                            put("status", membership.status)
                            put("accountType", membership.accountType)
                        }
                    }
                }
                putJsonArray("invitations") {
                    invitations.forEach { invitation ->
                        val tenant = state.tenant(invitation.tenantId) ?: return@forEach
                        addJsonObject {
                            put("id", invitation.id)
                            put("tenantId", tenant.id)
                            put("name", tenant.name)
                            put("slug", tenant.slug)
                            put("email", invitation.email)
                            put("role", invitation.role)
                            put("expiresAt", invitation.expiresAt)
                        }
                    }
                }
                put("canCreate", canCreate(caller.user))
            },
        )
    }

    /** Customer-portal accounts cannot open workspaces of their own. */
    private fun canCreate(user: UserRow): Boolean = state.activeMemberships(user.id).none { it.role == "customer" }

    private fun acceptInvitation(call: Call, id: String): MockResponse {
        val caller = caller(call)
        // An unknown id and an invitation for another email answer the same 404.
        val invitation = state.invitations.firstOrNull {
            it.id == id && it.email.equals(caller.user.email, ignoreCase = true)
        } ?: apiFailure(404, "invitation_not_found", "This invitation is no longer available.")
        // Expiry is checked before removal, so an expired invitation stays in state and keeps
        // answering 410.
        if (!Instant.parse(invitation.expiresAt).isAfter(Instant.now())) {
            apiFailure(410, "invitation_expired", "This invitation has expired. Ask for a new one.")
        }
        val tenant = state.tenant(invitation.tenantId)
            ?: apiFailure(404, "invitation_not_found", "This invitation is no longer available.")
        // The invitation is used up even when the caller already belongs to the tenant, so a
        // second accept gives 404 and no duplicate membership is added.
        state.invitations.remove(invitation)
        if (state.activeMemberships(caller.user.id).none { it.tenantId == tenant.id }) {
            state.memberships += MembershipRow(
                id = state.newId("mem"),
                userId = caller.user.id,
                tenantId = tenant.id,
                role = invitation.role,
                createdAt = nowText(),
            )
        }
        return ok(buildJsonObject { put("slug", tenant.slug) })
    }

    private fun createOrganization(call: Call): MockResponse {
        val caller = caller(call)
        val body = body(call)
        val name = body.text("name")?.trim().orEmpty()
        val slug = body.text("slug")?.trim().orEmpty()
        // Checks run as permission, then a name of 1 to 80 characters after trimming, then the
        // slug pattern, then slug uniqueness (409).
        if (!canCreate(caller.user)) apiFailure(403, "forbidden", "This account cannot create organizations.")
        if (name.isEmpty() || name.length > 80) {
            apiFailure(400, "invalid_name", "Enter an organization name of up to 80 characters.")
        }
        if (!SLUG_PATTERN.matches(slug)) {
            apiFailure(400, "invalid_slug", "Use 3 to 40 lowercase letters, digits or hyphens for the address.")
        }
        if (state.tenantBySlug(slug) != null) apiFailure(409, "slug_taken", "The address \"$slug\" is already taken.")
        val tenant = TenantRow(id = state.newId("ten"), name = name, slug = slug, createdAt = nowText())
        state.tenants += tenant
        // The creator becomes owner, the membership dated like the tenant.
        state.memberships += MembershipRow(
            id = state.newId("mem"),
            userId = caller.user.id,
            tenantId = tenant.id,
            role = "owner",
            createdAt = tenant.createdAt,
        )
        return ok(
            buildJsonObject {
                put("id", tenant.id)
                put("name", tenant.name)
                put("slug", tenant.slug)
                put("role", "owner")
            },
        )
    }

    private fun me(call: Call): MockResponse {
        // Uses workspace(), so an account in several workspaces gets 403 no_workspace until it
        // sends the header.
        val workspace = workspace(call)
        return ok(authContext(workspace.caller, workspace.membership))
    }

    /**
     * Checks run in the order the app's messages assume: the identity upgrade comes first, then
     * the password rules, then the emailed code.
     */
    private fun setPassword(call: Call): MockResponse {
        val caller = caller(call)
        val body = body(call)
        val password = body.text("password") ?: apiFailure(400, "invalid_request", "Enter a new password.")
        // A blank nonce counts as none.
        val nonce = body.text("nonce")?.trim()?.takeIf(String::isNotEmpty)
        val user = caller.user
        if (user.legacy) {
            apiFailure(409, "identity_upgrade_required", "Secure your account before setting a password.")
        }
        // The range is inclusive: 12 and 72 pass, 11 and 73 fail. Both 422 checks come before the
        // nonce, so a refused password leaves a valid code unspent.
        if (password.length !in 12..72) apiFailure(422, "weak_password", "Use 12 to 72 characters.")
        if (password == user.password) {
            apiFailure(422, "same_password", "Choose a password you have not used for this account.")
        }
        // A given nonce must equal the account's stored code and is consumed before the password
        // changes; without one, only accounts flagged for reauthentication are refused.
        if (nonce != null) {
            if (state.reauthNonces[user.id] != nonce) {
                apiFailure(400, "invalid_nonce", "That confirmation code is not valid. Request a new one.")
            }
            state.reauthNonces.remove(user.id)
        } else if (user.reauthenticationRequired) {
            apiFailure(403, "reauthentication_needed", "Enter the code we emailed you to confirm this change.")
        }
        user.password = password
        return ok()
    }

    /** Public and always 200, so the reply never tells whether an account exists. */
    private fun passwordReset(call: Call): MockResponse {
        // runCatching swallows an unreadable body, so that too gets 200; only a non-blank email is
        // recorded.
        val email = runCatching { body(call) }.getOrNull()?.text("email")?.trim()
        if (!email.isNullOrEmpty()) state.passwordResets += email
        return ok()
    }

    private fun reauthenticate(call: Call): MockResponse {
        val caller = caller(call)
        // The map keeps one code per account, so each call replaces the earlier one;
        // lastReauthNonce holds the latest across all accounts.
        val nonce = state.tokens.randomDigits(6)
        state.reauthNonces[caller.user.id] = nonce
        state.lastReauthNonce = nonce
        return ok()
    }

    /**
     * Moves a control-plane-only account to the sign-in service: an invitation when the service
     * has never seen the email, a recovery link when it has.
     */
    private fun upgradeIdentity(call: Call): MockResponse {
        val user = caller(call).user
        // A non-legacy account gets 409: already_upgraded when it already uses the sign-in
        // service, otherwise upgrade_unavailable.
        if (!user.legacy) {
            if (user.signInService) {
                apiFailure(
                    409,
                    "already_upgraded",
                    "This account is already secured. Sign in with your email and password.",
                )
            }
            apiFailure(409, "upgrade_unavailable", "This account cannot be moved to a RenneLia account.")
        }
        // The flags flip at once, so a second call answers already_upgraded; each upgrade is
        // recorded as an email and delivery pair.
        val delivery = if (user.signInServiceHasEmail || user.signInService) "recovery" else "invite"
        user.legacy = false
        user.signInService = true
        state.identityUpgrades += user.email to delivery
        return ok(
            buildJsonObject {
                put("ok", true)
                put("delivery", delivery)
            },
        )
    }

    /** Customer members see only their own organization's rows; counts are worked out on each call. */
    private fun snapshot(workspace: Workspace): JsonObject {
        val tenantId = workspace.tenant.id
        // customerScope is the member's own organization only for the customer role; null leaves
        // every row of the tenant visible.
        val customerScope = workspace.membership.customerOrgId.takeIf { workspace.membership.role == "customer" }
        fun visible(orgId: String) = customerScope == null || orgId == customerScope
        val devices = state.devices.filter { it.tenantId == tenantId && visible(it.customerOrgId) }
        val sessions = state.sessions.filter { it.tenantId == tenantId && visible(it.customerOrgId) }
        val requests = state.supportRequests.filter { it.tenantId == tenantId && visible(it.customerOrgId) }
        // deviceCount is recomputed from the visible devices, replacing whatever the stored row
        // held.
        val orgs = state.customerOrgs.filter { it.tenantId == tenantId && visible(it.id) }
            .map { org -> org.copy(deviceCount = devices.count { it.customerOrgId == org.id }) }
        val orgIds = orgs.map { it.id }.toSet()
        return buildJsonObject {
            put("tenant", stubJson.encodeToJsonElement(workspace.tenant))
            putJsonArray("queueMetrics") {
                // Waiting requests count the states waiting, queued and new; trend is always an
                // empty string.
                metric("Waiting requests", requests.count { it.state in setOf("waiting", "queued", "new") })
                metric("Active sessions", sessions.count { it.status in OPEN_SESSION_STATUSES })
                metric("Online devices", devices.count { it.status in ONLINE_DEVICE_STATUSES })
            }
            put("customerOrgs", stubJson.encodeToJsonElement(orgs))
            // The technician list ignores customer scope: every active owner, admin and technician
            // of the tenant appears, while activeSessions counts open sessions among the visible
            // ones.
            putJsonArray("technicians") {
                state.memberships
                    .filter { it.tenantId == tenantId && it.status == "active" && it.role in TECHNICIAN_ROLES }
                    .forEach { membership ->
                        val user = state.user(membership.userId) ?: return@forEach
                        addJsonObject {
                            put("id", user.id)
                            put("tenantId", tenantId)
                            put("name", user.name)
                            put("email", user.email)
                            put("role", membership.role)
                            put("status", membership.status)
                            val mine = sessions.filter { it.technicianId == user.id }
                            put("activeSessions", mine.count { it.status in OPEN_SESSION_STATUSES })
                            put("createdAt", membership.createdAt)
                        }
                    }
            }
            // Customers are matched through the visible organization ids, not the tenant id.
            put("customers", stubJson.encodeToJsonElement(state.customers.filter { it.customerOrgId in orgIds }))
            put("devices", stubJson.encodeToJsonElement(devices))
            put("supportRequests", stubJson.encodeToJsonElement(requests))
            put("sessions", stubJson.encodeToJsonElement(sessions))
        }
    }

    private fun JsonArrayBuilder.metric(label: String, value: Int) {
        addJsonObject {
            put("label", label)
            put("value", value)
            put("trend", "")
        }
    }

    /** TURN credentials follow the usual shared-secret scheme: "expiry:user" signed with HMAC-SHA1. */
    private fun iceServers(call: Call): MockResponse {
        val caller = caller(call)
        // The username is an expiry one hour ahead plus the user id, so at epoch second 1 000 it
        // reads "4600:<user id>"; the credential is the Base64 of its HMAC-SHA1 under
        // state.turnSecret.
        val username = "${Instant.now().epochSecond + 3600}:${caller.user.id}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(state.turnSecret.toByteArray(), "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return ok(
            buildJsonObject {
                putJsonArray("iceServers") {
                    // Empty URL lists are left out, and only the TURN entry carries username and
                    // credential.
                    if (state.stunUrls.isNotEmpty()) {
                        addJsonObject { put("urls", stubJson.encodeToJsonElement(state.stunUrls)) }
                    }
                    if (state.turnUrls.isNotEmpty()) {
                        addJsonObject {
                            put("urls", stubJson.encodeToJsonElement(state.turnUrls))
                            put("username", username)
                            put("credential", credential)
                        }
                    }
                }
            },
        )
    }

    /**
     * A device the caller may drive and whose host agent can take an unattended session; the
     * same checks as Device.canStartUnattended in the app.
     */
    private fun unattendedDevice(workspace: Workspace, deviceId: String): DeviceRow {
        // A device of another tenant answers the same 404 as a missing one; then come permission
        // (403), unattended mode and flag (409) and online status (409).
        val device = state.device(deviceId)?.takeIf { it.tenantId == workspace.tenant.id }
            ?: apiFailure(404, "device_not_found", "This device is not in the workspace.")
        if (!canControl(workspace, device)) apiFailure(403, "forbidden", "You are not allowed to control this device.")
        if (device.mode != "host-agent" || !device.unattendedAccess) {
            apiFailure(409, "unattended_disabled", "Unattended access is not enabled on ${device.name}.")
        }
        if (device.status !in ONLINE_DEVICE_STATUSES) {
            apiFailure(409, "device_offline", "${device.name} is offline. Try again when its agent is back online.")
        }
        return device
    }

    /**
     * Owners and admins may control any device; technicians only when the allow-list is empty or
     * names them; customers never, being in neither role set.
     */
    private fun canControl(workspace: Workspace, device: DeviceRow): Boolean =
        workspace.membership.role in MANAGER_ROLES ||
            (
                workspace.isTechnician &&
                    (device.allowedTechnicianIds.isEmpty() || workspace.caller.user.id in device.allowedTechnicianIds)
                )

    /**
     * The session starts as connecting with view, control and clipboard and is added to state
     * before it is returned.
     */
    private fun newUnattendedSession(workspace: Workspace, device: DeviceRow): SessionRow =
        SessionRow(
            id = state.newId("ses"),
            tenantId = device.tenantId,
            customerOrgId = device.customerOrgId,
            deviceId = device.id,
            technicianId = workspace.caller.user.id,
            status = "connecting",
            joinMode = "unattended",
            capabilities = listOf("view", "control", "clipboard"),
        ).also { state.sessions += it }

    private fun sessionReply(session: SessionRow): MockResponse = ok(
        buildJsonObject {
            put("id", session.id)
            put("deviceId", session.deviceId)
            // The status goes out under both state and status, beside the full session row.
            put("state", session.status)
            put("status", session.status)
            put("joinMode", session.joinMode)
            put("session", stubJson.encodeToJsonElement(session))
        },
    )

    private fun startUnattended(call: Call): MockResponse {
        val workspace = technicianWorkspace(call)
        // The role is checked before the body is read, so a customer without deviceId gets 403,
        // not 400. Unlike wake, this always opens a new session.
        val deviceId = body(call).text("deviceId")?.takeIf(String::isNotBlank)
            ?: apiFailure(400, "invalid_request", "Choose a device.")
        return sessionReply(newUnattendedSession(workspace, unattendedDevice(workspace, deviceId)))
    }

    /** Wakes the host agent: its open unattended session is handed back, or a new one is opened. */
    private fun wake(call: Call, deviceId: String): MockResponse {
        val workspace = technicianWorkspace(call)
        val device = unattendedDevice(workspace, deviceId)
        // lastOrNull takes the most recently added open unattended session on the device, whoever
        // started it.
        val open = state.sessions.lastOrNull {
            it.deviceId == device.id && it.joinMode == "unattended" && it.status in OPEN_SESSION_STATUSES
        }
        return sessionReply(open ?: newUnattendedSession(workspace, device))
    }

    private fun endSession(call: Call, sessionId: String): MockResponse {
        val workspace = technicianWorkspace(call)
        // A session of another tenant answers 404 like a missing one; ending one already ended
        // still answers 200.
        val session = state.session(sessionId)?.takeIf { it.tenantId == workspace.tenant.id }
            ?: apiFailure(404, "session_not_found", "This session no longer exists.")
        end(session, "ended-by-technician")
        return ok()
    }

    private fun end(session: SessionRow, reason: String) {
        // An ended session is left as it is and signalling is not told twice.
        if (session.status == "ended") return
        state.replaceSession(session.copy(status = "ended", endedAt = nowText()))
        signalling.sessionEnded(session.id, reason)
    }

    private fun endDeviceSessions(call: Call, deviceId: String): MockResponse {
        val workspace = technicianWorkspace(call)
        val device = state.device(deviceId)?.takeIf { it.tenantId == workspace.tenant.id }
            ?: apiFailure(404, "device_not_found", "This device is not in the workspace.")
        if (!canControl(workspace, device)) apiFailure(403, "forbidden", "You are not allowed to control this device.")
        val open = state.sessions.filter { it.deviceId == device.id && it.status in OPEN_SESSION_STATUSES }
        open.forEach { end(it, "device-sessions-ended") }
        // The reply counts the sessions that were open: two open sessions give {"ended":2}.
        return ok(buildJsonObject { put("ended", open.size) })
    }

    /** The device's sessions go with it, as the app drops them from its own list. */
    private fun deleteDevice(call: Call, deviceId: String): MockResponse {
        // Uses workspace() and checks MANAGER_ROLES itself, so technicians get a removal-specific
        // 403 message.
        val workspace = workspace(call)
        if (workspace.membership.role !in MANAGER_ROLES) {
            apiFailure(403, "forbidden", "Only owners and admins can remove devices.")
        }
        val device = state.device(deviceId)?.takeIf { it.tenantId == workspace.tenant.id }
            ?: apiFailure(404, "device_not_found", "This device is not in the workspace.")
        // A device in removalLocked answers 409 and is kept.
        if (device.id in state.removalLocked) {
            apiFailure(
                409,
                "device_locked",
                "${device.name} is locked against removal. Unlock it in the web console first.",
            )
        }
        // Sessions are ended before they are removed, so signalling hears of each one still open
        // with reason device-removed; the device goes last.
        state.sessions.filter { it.deviceId == device.id }.forEach { end(it, "device-removed") }
        state.sessions.removeAll { it.deviceId == device.id }
        state.devices.remove(device)
        return ok()
    }
}
