package com.rennelia.solosupport

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennelia.solosupport.stubs.SoftwareAndroidKeyStore
import com.rennelia.solosupport.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs MainActivity under Robolectric against the stand-in hosts (stubs/), with the app's settings
 * pointed at them, the way a technician would use it: type, tap, read the screen.
 */
@RunWith(RobolectricTestRunner::class)
// Dialogs with a text field never idle under NATIVE graphics, so only screenshots use it.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var hosts: StandInServer
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startHosts() {
        // androidx keeps the first test's Application in a static factory; each test needs its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        SoftwareAndroidKeyStore.install()
        hosts = StandInServer().start()
        System.setProperty("solosupport.controlPlaneUrl", hosts.baseUrl)
        System.setProperty("solosupport.supabaseUrl", hosts.supabaseUrl)
        System.setProperty("solosupport.supabaseAnonKey", "test-anon-key")
        System.setProperty("solosupport.updatesUrl", hosts.updatesUrl)
    }

    @After
    fun stopHosts() {
        scenario?.close()
        hosts.close()
        System.clearProperty("solosupport.demoEmail")
        System.clearProperty("solosupport.demoPassword")
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        val launched = if (intent == null) {
            ActivityScenario.launch(MainActivity::class.java)
        } else {
            ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        }
        return launched.also { scenario = it }
    }

    /** Waits for network work on background threads to reach the screen. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeoutMs) {
                compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (timeout: Throwable) {
            // Shows what was on screen instead, to tell a slow host from a wrong screen.
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
            throw timeout
        }
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
    }

    fun gone(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun tap(text: String) {
        waitFor(text)
        val node = compose.onAllNodes(hasText(text))[0]
        // A user waits for a disabled control (the app is loading) to become enabled.
        compose.waitUntil(30_000) { !node.fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        // Controls below the fold are scrolled into view first, as a user would.
        runCatching { node.performScrollTo() }
        // The click action itself, so a snackbar passing over the control cannot take the tap.
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        runCatching { compose.onNodeWithText(label).performScrollTo() }
        compose.onNodeWithText(label).performTextInput(value)
    }

    fun signIn(email: String, password: String, landsOn: String = "Command") {
        launch()
        type("Email", email)
        type("Password", password)
        tap("Sign in")
        waitFor(landsOn)
    }

    /** The browser intent MainActivity started last, if any. */
    fun startedIntent(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /** Draws the activity's window into target/screenshots/<name>.png (needs GraphicsMode NATIVE). */
    fun screenshot(name: String) {
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshots").mkdirs()
            File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
