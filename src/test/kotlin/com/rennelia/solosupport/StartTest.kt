package com.rennelia.solosupport

import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** A fresh install starts on the sign-in screen, and the automatic update check has run. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun freshInstallShowsSignInAndTheUpdateNotice() {
        launch()
        waitFor("Sign in with Google")
        // The feed offers 0.1.50, so the card offers the download after the automatic check.
        waitFor("Version 0.1.50 is available.")
        waitFor("Download update")
        screenshot("start")
    }
}
