/*
 * Runs ControlPlaneClient against a new StandInServer for each test, closed afterwards. The
 * client's workspace property decides the header that picks a tenant, while account-wide calls go
 * without it. Failures reach the tests as ControlPlaneException with status, error code and
 * message, or as a plain IOException when a successful body cannot be read.
 */
package com.rennelia.solosupport.data

import com.rennelia.solosupport.stubs.StandInServer
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

class ControlPlaneClientTest {
    private lateinit var hosts: StandInServer
    private lateinit var client: ControlPlaneClient

    @Before
    fun start() {
        hosts = StandInServer().start()
        client = ControlPlaneClient(hosts.baseUrl + "/")
    }

    @After
    fun stop() = hosts.close()

    /**
     * Signs in for real; the default account belongs to two workspaces.
     */
    private fun token(email: String = "mara@multi.example", password: String = "mara-password-1") =
        runBlocking { client.loginWithCredentials(email, password).accessToken }

    @Test
    fun theWorkspaceHeaderFollowsTheBindingExceptOnAccountWideCalls() = runBlocking {
        val token = token()
        // Mara belongs to two workspaces, so /me needs the header to know which one.
        val unbound = runCatching { client.getCurrentUser(token) }.exceptionOrNull() as ControlPlaneException
        assertEquals(403, unbound.statusCode)
        assertEquals("no_workspace", unbound.errorCode)
        client.workspace = "harbor"
        assertEquals("owner", client.getCurrentUser(token).role)
        assertEquals("Harbor Managed IT", client.getSnapshot(token).tenant.name)
        // Account-wide calls send no header even while bound; a header would scope them.
        assertEquals(2, client.getOrganizations(token).memberships.size)
        // forWorkspace gives a client bound to northwind while this client stays on harbor.
        assertEquals("northwind", client.forWorkspace("northwind").getSnapshot(token).tenant.slug)
        assertEquals("harbor", client.workspace)
    }

    @Test
    fun theWebSocketUrlCarriesTheFormEncodedTokenAndWorkspace() {
        client.workspace = "north wind"
        // Token and workspace are form-encoded, space as + and / as %2F, the scheme turns from
        // http to ws, and a null workspace drops its parameter.
        assertEquals(
            hosts.baseUrl.replace("http://", "ws://") + "/ws?token=a+b%2Fc&workspace=north+wind",
            client.websocketUrl("a b/c"),
        )
        client.workspace = null
        assertTrue(client.websocketUrl("t").endsWith("/ws?token=t"))
    }

    @Test
    fun failuresKeepTheirStatusAndCodeShowTheServersMessageAndBadJsonIsAnIOException() = runBlocking {
        try {
            client.loginWithCredentials("tech@northwind.example", "wrong")
            fail("a wrong password must fail")
        } catch (error: ControlPlaneException) {
            assertTrue(error.statusCode in setOf(400, 401))
            // The user reads the server's message; the code still comes from the body.
            assertEquals("Incorrect email or password.", error.message)
            assertEquals("invalid_credentials", error.errorCode)
        }
        val token = token("tech@northwind.example", "tech-password-1")
        client.workspace = "northwind"
        // failNext replaces the next answer on that path; a 200 whose body is an array is an
        // IOException naming the path, not a ControlPlaneException.
        hosts.failNext("/api/snapshot", 200, "[1, 2]")
        val decoding = runCatching { client.getSnapshot(token) }.exceptionOrNull()
        assertTrue(decoding is IOException && decoding !is ControlPlaneException)
        assertEquals("Control plane returned unexpected JSON for /api/snapshot", decoding!!.message)
        // Calls without a result accept an empty success body.
        hosts.failNext("/api/auth/password-reset", 204, "")
        client.requestPasswordReset("tech@northwind.example")
        hosts.failNext("/api/sessions/x/end", 500, "")
        // An empty error body keeps the status but yields no error code.
        val empty = runCatching { client.endSession(token, "x") }.exceptionOrNull() as ControlPlaneException
        assertEquals(500, empty.statusCode)
        assertNull(empty.errorCode)
        hosts.failNext("/api/sessions/x/end", 409, """{"error":"conflict"}""")
        val unexplained = runCatching { client.endSession(token, "x") }.exceptionOrNull() as ControlPlaneException
        // A code with no message falls back to a generic text carrying the status.
        assertEquals("The request failed (409).", unexplained.message)
    }
}
