package com.rennelia.solosupport.ui

/**
 * A point on the remote display, in the host's own coordinates. Doubles, because the host maps
 * them onto its desktop and a Float would round on large multi-monitor layouts.
 */
data class RemotePoint(val x: Double, val y: Double)
