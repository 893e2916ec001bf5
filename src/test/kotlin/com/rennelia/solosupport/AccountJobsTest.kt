package com.rennelia.solosupport

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account jobs, each through MainActivity as a user runs it. */
class AccountJobsTest : AppTest() {
    /**
     * hasText matches the whole label here, so "Sign in" does not match "Sign in with Google".
     * onNode fails if more than one clickable node carries the text.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun signInWithEmailAndPassword() {
        launch()
        type("Password", "wrong-password-1")
        // Once the start has settled, only the blank email keeps Sign in disabled.
        compose.waitUntil(30_000) { !button("Sign in with Google").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        button("Sign in").assertIsNotEnabled()
        type("Email", "tech@northwind.example")
        button("Sign in").assertIsEnabled()
        tap("Sign in")
        waitFor("Incorrect email or password.")
        compose.onNode(hasText("Password") and hasText("wrong-password-1", substring = true).not()).performTextClearance()
        compose.onNode(hasText("Password")).performTextInput("tech-password-1")
        tap("Sign in")
        waitFor("Northwind Support")
        // A legacy account signs in through the control-plane login.
        tap("Settings")
        tap("Sign out")
        signIn("legacy@northwind.example", "legacy-password-1", landsOn = "Secure your account")
    }

    @Test
    fun signInWithGoogle() {
        launch()
        tap("Sign in with Google")
        // startedIntent takes the next started activity from the Robolectric shadow, and the !!
        // fails the test when the tap started nothing.
        val browser = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // hosts.supabaseUrl is the address AppTest put into the solosupport.supabaseUrl property,
        // so the app must build its authorize URL from that setting.
        assertTrue(browser.dataString!!.startsWith("${hosts.supabaseUrl}/auth/v1/authorize?provider=google"))
        // The test plays the browser: it follows the authorize URL to the app's deep link.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(authorize(browser.dataString!!)))
        scenario!!.onActivity { activity ->
            // ActivityScenario finds its activity by the launch intent, so the test puts it back
            // after the deep link has replaced it.
            val launchIntent = activity.intent
            // Activity.onNewIntent is protected, so reflection with isAccessible calls it the way
            // the system would deliver a deep link to the running activity.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }
                .invoke(activity, redirect)
            activity.intent = launchIntent
        }
        waitFor("Northwind Support")
        tap("Settings")
        tap("Sign out")
        // The deep link can also start the app.
        tap("Sign in with Google")
        // launch closes the current scenario and starts MainActivity with the redirect as its
        // intent, so the deep link arrives as a cold start rather than through onNewIntent.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(authorize(startedIntent()!!.dataString!!))))
        waitFor("Northwind Support")
    }

    private fun authorize(url: String): String =
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute()
            .use { it.header("Location")!! }

    @Test
    fun demoSignInForStoreReview() {
        launch()
        tap("Create account for Play review")
        waitFor("Northwind Support")
        tap("Settings")
        waitFor("technician@demo.example")
        // The settings name another review account.
        tap("Sign out")
        // Set only after the first review sign-in, so the second tap picks them up. AppTest clears
        // both in @After so other tests do not inherit them.
        System.setProperty("solosupport.demoEmail", "tech@northwind.example")
        System.setProperty("solosupport.demoPassword", "tech-password-1")
        tap("Create account for Play review")
        waitFor("Northwind Support")
        tap("Settings")
        waitFor("tech@northwind.example")
    }

    @Test
    fun forgotPassword() {
        launch()
        type("Email", "tech@northwind.example")
        tap("Forgot password?")
        tap("Send reset link")
        waitFor("If an account uses that email", substring = true)
        assertEquals("tech@northwind.example", hosts.lastPasswordReset)
        tap("Done")
        gone("Reset your password")
    }

    @Test
    fun savedSessionIsRestoredOrRecovered() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        // An expired token is refreshed through its owner when a new activity starts.
        hosts.expireAccessTokens()
        launch()
        waitFor("Northwind Support")
        // A transient refresh failure offers Retry, which recovers.
        hosts.expireAccessTokens()
        // failNext fails only the next request to that path with the given status, so the Retry
        // that follows reaches a working token endpoint.
        hosts.failNext("/auth/v1/token", 503)
        launch()
        waitFor("Reconnecting your workspace")
        tap("Retry connection")
        waitFor("Northwind Support")
        // A refused refresh ends the session: the app asks to sign in again.
        hosts.expireAccessTokens()
        hosts.failNext("/auth/v1/token", 400, """{"error_code":"refresh_token_not_found"}""")
        launch()
        waitFor("Sign in with Google")
    }

    @Test
    fun organizations() {
        // This account belongs to several organizations, so sign-in stops at the organization list
        // instead of a workspace.
        signIn("mara@multi.example", "mara-password-1", landsOn = "Your organizations")
        waitFor("Harbor Managed IT")
        tap("Accept")
        gone("Accept")
        waitFor("lakeside")
        tap("Create organization")
        type("Organization name", "Pier Support")
        // The "!" makes the address invalid, so the create button stays disabled until the field
        // is cleared.
        type("Web address", "Pier Support!")
        button("Create and continue").assertIsNotEnabled()
        compose.onNode(hasText("Web address")).performTextClearance()
        // A taken address is refused with the control plane's own message.
        compose.onNode(hasText("Web address")).performTextInput("lakeside")
        tap("Create and continue")
        waitFor("The address \"lakeside\" is already taken.")
        compose.onNode(hasText("Web address")).performTextClearance()
        compose.onNode(hasText("Web address")).performTextInput("pier-support")
        button("Create and continue").assertIsEnabled()
        tap("Create and continue")
        waitFor("Pier Support")
        // Refresh brings an invitation sent meanwhile.
        hosts.invite("mara@multi.example", "quayside")
        tap("Refresh")
        waitFor("Quayside Computers")
        // Index 1 is the second clickable Open node in tree order, and the test takes it to be the
        // Harbor row.
        val harbor = compose.onAllNodes(hasText("Open") and hasClickAction())[1]
        // tap cannot be used because several nodes read "Open", so this repeats its wait for the
        // control to become enabled.
        compose.waitUntil(30_000) { !harbor.fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        harbor.performScrollTo().performClick()
        waitFor("Command")
        // The workspace has loaded once its name heads the shell; switching waits for that.
        waitFor("Harbor Managed IT")
        tap("Settings")
        tap("Change organization")
        waitFor("Your organizations")
        tap("Sign out")
        waitFor("Sign in with Google")
    }

    @Test
    fun settings() {
        signIn("admin@northwind.example", "admin-password-1", landsOn = "Northwind Support")
        tap("Settings")
        waitFor("admin@northwind.example")
        waitFor("Admin")
        // The appearance choice must survive the relaunch below, where the Dark option is checked
        // for selection.
        tap("Dark")
        // Refresh fetches the snapshot again; a failure shows the control plane's message.
        hosts.failNext("/api/snapshot", 503)
        tap("Refresh")
        waitFor("Failure requested by the test (503).")
        launch()
        waitFor("Northwind Support")
        tap("Settings")
        compose.onNode(hasText("Dark") and hasClickAction()).assertIsSelectedOrFail()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertIsSelectedOrFail() {
        // A node without the Selected property counts as not selected, which fails the assertion.
        val selected = fetchSemanticsNode().config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Selected) { false }
        assertTrue("Dark should stay selected after a restart", selected)
    }

    @Test
    fun passwords() {
        signIn("reauth@northwind.example", "reauth-password-1", landsOn = "Northwind Support")
        tap("Settings")
        tap("Set password")
        type("New password", "too-short")
        type("Confirm password", "too-short")
        tap("Save password")
        // "too-short" has 9 characters, below the 12-character minimum. The replacement
        // "a-new-password-2" has 16.
        waitFor("Use at least 12 characters.")
        compose.onNode(hasText("New password")).performTextClearance()
        compose.onNode(hasText("New password")).performTextInput("a-new-password-2")
        compose.onNode(hasText("Confirm password")).performTextClearance()
        compose.onNode(hasText("Confirm password")).performTextInput("a-new-password-2")
        tap("Save password")
        // The server wants re-authentication: a code is emailed and saved with the password.
        waitFor("We emailed you a confirmation code. Enter it below.")
        type("Confirmation code", hosts.lastReauthNonce!!)
        tap("Save password")
        waitFor("You can now sign in with your email", substring = true)
        tap("Done")
        // A legacy sign-in is prompted to secure the account.
        tap("Sign out")
        // "Later" is a button of the Secure your account prompt, so seeing it proves the legacy
        // sign-in raised the prompt.
        signIn("legacy@northwind.example", "legacy-password-1", landsOn = "Later")
        tap("Later")
        gone("Open settings")
        tap("Settings")
        tap("Sign out")
        // Dismissing with Later lasts only for that session, so signing in again shows the prompt
        // again.
        signIn("legacy@northwind.example", "legacy-password-1", landsOn = "Open settings")
        tap("Open settings")
        tap("Secure your account")
        waitFor("Check your email for an invitation", substring = true)
        // single() also fails unless exactly one upgrade was recorded: this email, sent as an
        // invite.
        assertEquals("legacy@northwind.example" to "invite", hosts.identityUpgrades.single())
    }

    @Test
    fun softwareUpdates() {
        launch()
        tap("Download update")
        val download = startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, download.action)
        // latestVersion equals the installed 0.1.49, so compareVersions returns 0 and no download
        // is offered.
        hosts.setUpdateFeed("""{"latestVersion":"0.1.49","downloadUrl":"https://downloads.example/app.apk"}""")
        tap("Check for Updates")
        waitFor("You have the latest version (0.1.49).")
        gone("Download update")
        hosts.setUpdateFeed(null)
        tap("Check for Updates")
        waitFor("The update server answered 404. Try again later.")
    }

    @Test
    fun signOut() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        tap("Settings")
        tap("Sign out")
        waitFor("Sign in with Google")
        // A fresh activity must still land on sign-in, so the sign-out was stored, not merely
        // shown.
        launch()
        waitFor("Sign in with Google")
        // Waiting for idle first lets any late session restore finish before its absence is
        // asserted.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("Northwind Support")).fetchSemanticsNodes().isEmpty())
    }
}
