// Stand-in state for the control plane, the sign-in service and the host agent, used by tests and
// local runs: the seed's rows held in memory, plus the tokens, nonces and reset requests issued.
package com.rennelia.solosupport.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

/** Which host issued a token pair; each host only refreshes its own refresh tokens. */
internal enum class Issuer { CONTROL_PLANE, SIGN_IN_SERVICE }

/** tokenId is what AuthContext shows, so the bearer itself never travels back in a body. */
internal class AccessGrant(
    val tokenId: String,
    val userId: String,
    val issuer: Issuer,
    val issuedAt: Instant,
    var expiresAt: Instant,
)

internal class IssuedTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
    val grant: AccessGrant,
)

/**
 * Opaque random tokens with an expiry. The two hosts share this store because the app uses a
 * sign-in-service token as its control-plane bearer.
 */
internal class TokenStore(private val accessTokenTtlSeconds: Long) {
    private val random = SecureRandom()
    private val access = HashMap<String, AccessGrant>()
    private val refresh = HashMap<String, Pair<String, Issuer>>()

    fun randomToken(bytes: Int = 32): String {
        val raw = ByteArray(bytes).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
    }

    fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    /** Letters and digits only, which every SDP field (such as ICE ufrag and pwd) accepts. */
    fun randomAlphanumeric(count: Int): String =
        (1..count).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("")

    private companion object {
        const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }

    fun issue(userId: String, issuer: Issuer): IssuedTokens {
        val now = Instant.now()
        val grant = AccessGrant(
            tokenId = "tok_" + randomToken(9),
            userId = userId,
            issuer = issuer,
            issuedAt = now,
            expiresAt = now.plusSeconds(accessTokenTtlSeconds),
        )
        val accessToken = randomToken()
        val refreshToken = randomToken()
        access[accessToken] = grant
        refresh[refreshToken] = userId to issuer
        return IssuedTokens(accessToken, refreshToken, accessTokenTtlSeconds, grant)
    }

    /** Null for an unknown token; an expired grant is returned so callers can say why they refuse it. */
    fun lookup(accessToken: String): AccessGrant? = access[accessToken]

    fun isLive(grant: AccessGrant): Boolean = grant.expiresAt.isAfter(Instant.now())

    /**
     * Rotation: the old refresh token is spent even when the new pair is never read, which is what
     * makes a replayed refresh token fail like an unknown one.
     */
    fun rotate(refreshToken: String, issuer: Issuer): IssuedTokens? {
        val (userId, owner) = refresh[refreshToken] ?: return null
        if (owner != issuer) return null
        refresh.remove(refreshToken)
        return issue(userId, issuer)
    }

    fun expireAll() {
        val past = Instant.now().minusSeconds(1)
        access.values.forEach { it.expiresAt = past }
    }
}

/**
 * Everything the stand-ins know, behind one lock (the server's), so a REST call and a web socket
 * message never see half an update.
 */
internal class StandInState(seed: Seed, accessTokenTtlSeconds: Long) {
    val tokens = TokenStore(accessTokenTtlSeconds)
    val tenants = seed.tenants.toMutableList()
    val users = seed.users.map { it.copy() }.toMutableList()
    val memberships = seed.memberships.toMutableList()
    val invitations = seed.invitations.toMutableList()
    val customerOrgs = seed.customerOrgs.toMutableList()
    val customers = seed.customers.toMutableList()
    val devices = seed.devices.toMutableList()
    val sessions = seed.sessions.toMutableList()
    val supportRequests = seed.supportRequests.toMutableList()
    val removalLocked = seed.removalLockedDeviceIds.toMutableSet()
    val stunUrls = seed.stunUrls
    val turnUrls = seed.turnUrls
    val turnSecret = seed.turnSecret

    val passwordResets = mutableListOf<String>()
    /** userId to the one nonce that user may still spend. */
    val reauthNonces = HashMap<String, String>()
    var lastReauthNonce: String? = null
    val identityUpgrades = mutableListOf<Pair<String, String>>()

    /** Plain "prefix-digits" ids, like the seed's, so they go into any URL path unencoded. */
    fun newId(prefix: String): String = "$prefix-" + tokens.randomDigits(8)

    fun user(id: String): UserRow? = users.firstOrNull { it.id == id }

    /** Emails match case-insensitively and trimmed, the way both hosts compare them. */
    fun userByEmail(email: String): UserRow? =
        users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun tenant(id: String): TenantRow? = tenants.firstOrNull { it.id == id }

    fun tenantBySlug(slug: String): TenantRow? = tenants.firstOrNull { it.slug == slug }

    fun activeMemberships(userId: String): List<MembershipRow> =
        memberships.filter { it.userId == userId && it.status == "active" && tenant(it.tenantId) != null }

    fun device(id: String): DeviceRow? = devices.firstOrNull { it.id == id }

    fun session(id: String): SessionRow? = sessions.firstOrNull { it.id == id }

    fun replaceSession(updated: SessionRow) {
        val index = sessions.indexOfFirst { it.id == updated.id }
        if (index >= 0) sessions[index] = updated else sessions += updated
    }

    fun replaceDevice(updated: DeviceRow) {
        val index = devices.indexOfFirst { it.id == updated.id }
        if (index >= 0) devices[index] = updated
    }
}

/** The statuses for which the app offers to open a session (Session.canOpenRemote). */
internal val OPEN_SESSION_STATUSES = setOf("requested", "queued", "connecting", "active", "restarting")

/** The statuses in which a host agent is running and reachable (Device.canStartUnattended). */
internal val ONLINE_DEVICE_STATUSES = setOf("online", "idle")

internal fun nowText(): String = Instant.now().toString()
