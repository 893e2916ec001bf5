/*
 * Keeps the mutable tracking state for one touch gesture on the remote view, for both
 * single-finger and two-finger input. startSingle records the down point, and markSingleMove flags
 * movement once travel passes the touch slop. startTwoFinger and rebaseTwoFinger capture a
 * centroid, spread, scale and pan baseline for later pinch or pan math. resetPointers clears the
 * gesture flags and kinds but leaves recorded positions in place.
 */
package com.rennelia.solosupport.ui

import kotlin.math.hypot

internal class RemoteGestureState {
    var downAt: Long = 0L
    var downX: Float = 0f
    var downY: Float = 0f
    var lastX: Float = 0f
    var lastY: Float = 0f
    var downRemote: RemotePoint = RemotePoint(0.0, 0.0)
    var singleMoved: Boolean = false
    var singleFingerKind: SingleFingerGestureKind = SingleFingerGestureKind.Undecided
    var draggingRemote: Boolean = false
    var twoFingerActive: Boolean = false
    var twoFingerMoved: Boolean = false
    var twoFingerKind: TwoFingerGestureKind = TwoFingerGestureKind.Undecided
    var twoFingerDownAt: Long = 0L
    var startCentroidX: Float = 0f
    var startCentroidY: Float = 0f
    var lastCentroidX: Float = 0f
    var lastCentroidY: Float = 0f
    /**
     * Starts at 1, and both two-finger setters floor it at 1, so it never drops below 1 and stays
     * usable as a divisor.
     */
    var startDistance: Float = 1f
    var startScale: Float = 1f
    var startPanX: Float = 0f
    var startPanY: Float = 0f
    var anchorBaseX: Float = 0f
    var anchorBaseY: Float = 0f
    var consumeNextUp: Boolean = false

    fun startSingle(x: Float, y: Float, now: Long, remotePoint: RemotePoint) {
        downAt = now
        downX = x
        downY = y
        lastX = x
        lastY = y
        downRemote = remotePoint
        singleMoved = false
        singleFingerKind = SingleFingerGestureKind.Undecided
        draggingRemote = false
    }

    fun markSingleMove(x: Float, y: Float, touchSlop: Float) {
        // Travel is the straight-line distance from the down point: moving from (0,0) to (3,4)
        // gives 5, so with a slop of 8 the finger still counts as unmoved.
        if (singleTravel(x, y) > touchSlop) {
            singleMoved = true
        }
    }

    fun singleTravel(x: Float, y: Float): Float {
        return hypot(x - downX, y - downY)
    }

    fun startTwoFinger(
        centroid: ViewPoint,
        distance: Float,
        now: Long,
        scale: Float,
        panX: Float,
        panY: Float,
        anchorBase: ViewPoint,
    ) {
        twoFingerActive = true
        twoFingerMoved = false
        twoFingerKind = TwoFingerGestureKind.Undecided
        twoFingerDownAt = now
        startCentroidX = centroid.x
        startCentroidY = centroid.y
        lastCentroidX = centroid.x
        lastCentroidY = centroid.y
        startDistance = distance.coerceAtLeast(1f)
        startScale = scale
        startPanX = panX
        startPanY = panY
        anchorBaseX = anchorBase.x
        anchorBaseY = anchorBase.y
        // Marks the single-finger path as moved, so a touch that gained a second finger is no
        // longer treated as an unmoved single touch.
        singleMoved = true
        singleFingerKind = SingleFingerGestureKind.Undecided
        draggingRemote = false
    }

    fun rebaseTwoFinger(
        kind: TwoFingerGestureKind,
        centroid: ViewPoint,
        distance: Float,
        now: Long,
        scale: Float,
        panX: Float,
        panY: Float,
        anchorBase: ViewPoint,
    ) {
        twoFingerKind = kind
        // Unlike startTwoFinger, this leaves twoFingerActive alone and sets twoFingerMoved, taking
        // a new baseline for a kind already chosen.
        twoFingerMoved = true
        twoFingerDownAt = now
        startCentroidX = centroid.x
        startCentroidY = centroid.y
        lastCentroidX = centroid.x
        lastCentroidY = centroid.y
        startDistance = distance.coerceAtLeast(1f)
        startScale = scale
        startPanX = panX
        startPanY = panY
        anchorBaseX = anchorBase.x
        anchorBaseY = anchorBase.y
    }

    /**
     * Only flags and kinds are reset; positions, times and consumeNextUp keep their last values.
     */
    fun resetPointers() {
        singleMoved = false
        singleFingerKind = SingleFingerGestureKind.Undecided
        draggingRemote = false
        twoFingerActive = false
        twoFingerMoved = false
        twoFingerKind = TwoFingerGestureKind.Undecided
    }
}
