/*
 * Defines four values for classifying a two-finger gesture, including Undecided.
 */
package com.rennelia.solosupport.ui

enum class TwoFingerGestureKind { Undecided, Pinch, Pan, Scroll }
