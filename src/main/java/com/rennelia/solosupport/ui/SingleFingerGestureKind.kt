/*
 * Records what a single-finger drag became, or Undecided before that.
 */
package com.rennelia.solosupport.ui

enum class SingleFingerGestureKind {
    Undecided,
    ViewportPan,
    MouseMove
}
